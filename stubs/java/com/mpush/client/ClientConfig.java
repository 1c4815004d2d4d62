// Stand-in for the client configuration of the MPush Java client (com.mpush.client), which no registry
// serves. The key, ids and version belong to the MPush protocol, which the stand-in client does not speak.
package com.mpush.client;

import com.mpush.api.Client;
import com.mpush.api.ClientListener;
import com.mpush.api.Logger;

public final class ClientConfig {
    String serverHost;
    int serverPort;
    ClientListener clientListener;
    private Logger logger;
    private boolean logEnabled;

    public static ClientConfig build() {
        return new ClientConfig();
    }

    public Client create() {
        return new MPushClient(this);
    }

    void log(String format, Object... args) {
        if (logEnabled) {
            logger.d(format, args);
        }
    }

    public ClientConfig setServerHost(String serverHost) {
        this.serverHost = serverHost;
        return this;
    }

    public ClientConfig setServerPort(int serverPort) {
        this.serverPort = serverPort;
        return this;
    }

    public ClientConfig setClientListener(ClientListener clientListener) {
        this.clientListener = clientListener;
        return this;
    }

    public ClientConfig setLogger(Logger logger) {
        this.logger = logger;
        return this;
    }

    public ClientConfig setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
        return this;
    }

    /**
     * These setters keep nothing and just return this, whereas the MPush client stores the public
     * key, device id, user id, client version and proxy switch for its connection.
     */
    public ClientConfig setPublicKey(String publicKey) {
        return this;
    }

    public ClientConfig setDeviceId(String deviceId) {
        return this;
    }

    public ClientConfig setUserId(String userId) {
        return this;
    }

    public ClientConfig setClientVersion(String clientVersion) {
        return this;
    }

    public ClientConfig setEnableHttpProxy(boolean enableHttpProxy) {
        return this;
    }
}
