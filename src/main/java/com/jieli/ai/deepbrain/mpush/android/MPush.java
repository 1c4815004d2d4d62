package com.jieli.ai.deepbrain.mpush.android;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.mpush.api.Client;
import com.mpush.api.ClientListener;
import com.mpush.client.ClientConfig;

/**
 * Android side of the push client: keeps the configuration, starts MPushService (which creates and
 * starts the client) and passes the app's requests on to the client.
 */
public final class MPush {
    private static final String TAG = "MPush";
    public static final MPush I = new MPush();

    public Client client;
    private Context mContext;
    private ClientConfig mClientConfig;

    private MPush() {
    }

    public MPush checkInit(Context context) {
        if (mContext == null) {
            mContext = context.getApplicationContext();
        }
        return this;
    }

    public boolean hasStarted() {
        return client != null;
    }

    public void setClientConfig(ClientConfig clientConfig) {
        mClientConfig = clientConfig;
    }

    /**
     * Called by MPushService. Without a configuration (no push server known yet) no client is made.
     */
    public void create(ClientListener listener) {
        if (mClientConfig == null) {
            return;
        }
        client = mClientConfig.setClientListener(listener).create();
    }

    public void startPush() {
        // Nothing to start until a push server is known.
        if (mClientConfig == null) {
            return;
        }
        ContextCompat.startForegroundService(mContext, new Intent(mContext, MPushService.class));
    }

    public void stopPush() {
        if (client != null) {
            client.stop();
        }
        mContext.stopService(new Intent(mContext, MPushService.class));
    }

    public void pausePush() {
        if (client != null) {
            client.stop();
        }
    }

    public void resumePush() {
        if (client != null) {
            client.start();
        }
    }

    /**
     * Before the client exists, the alias set in the ClientConfig (setUserId) is bound at the handshake.
     */
    public void bindAccount(String alias, String tags) {
        if (client != null) {
            client.bindUser(alias, tags);
        }
    }

    public void unbindAccount() {
        if (client != null) {
            client.unbindUser();
        }
    }

    public void ack(int messageId) {
        if (client != null) {
            client.ack(messageId);
        }
    }

    public void onNetStateChange(boolean connected) {
        // The client reconnects through resumePush; it has no own network watch.
        Log.i(TAG, "network " + (connected ? "connected" : "disconnected"));
    }

    /**
     * Ends the client and forgets the server, so a later network change does not start push again.
     */
    public void destroy() {
        if (client != null) {
            client.destroy();
            client = null;
        }
        mClientConfig = null;
    }
}
