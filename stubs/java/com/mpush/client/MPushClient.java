// Stand-in for the push client of the MPush Java client (com.mpush.client), which no registry serves.
// Opens a TCP connection to the server on its own thread, reports onConnected, then onDisConnected when
// it fails, closes or is stopped. No MPush protocol: bindUser, unbindUser and ack have nothing to send.
package com.mpush.client;

import com.mpush.api.Client;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

final class MPushClient implements Client {
    private final ClientConfig config;
    private volatile Socket socket;

    MPushClient(ClientConfig config) {
        this.config = config;
    }

    @Override
    public synchronized void start() {
        if (isRunning()) {
            return;
        }
        final Socket s = new Socket();
        socket = s;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    s.connect(new InetSocketAddress(config.serverHost, config.serverPort), 10 * 1000);
                    config.log("connected to %s:%d", config.serverHost, config.serverPort);
                    config.clientListener.onConnected(MPushClient.this);
                    // Waits for the end of the connection; what the server sends is not read.
                    InputStream in = s.getInputStream();
                    while (in.read() != -1) {
                    }
                } catch (IOException e) {
                    config.log("%s:%d : %s", config.serverHost, config.serverPort, e);
                }
                close(s);
                config.clientListener.onDisConnected(MPushClient.this);
            }
        }, "mpush-client").start();
    }

    @Override
    public synchronized void stop() {
        if (socket != null) {
            close(socket);
        }
    }

    @Override
    public void destroy() {
        stop();
    }

    @Override
    public boolean isRunning() {
        Socket s = socket;
        return s != null && !s.isClosed();
    }

    @Override
    public boolean healthCheck() {
        return isRunning() && socket.isConnected();
    }

    @Override
    public void bindUser(String userId, String tags) {
    }

    @Override
    public void unbindUser() {
    }

    @Override
    public void ack(int messageId) {
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
