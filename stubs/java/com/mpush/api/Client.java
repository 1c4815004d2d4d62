// Stand-in for the push client interface of the MPush Java client API (com.mpush.api), which no registry
// serves. Made by ClientConfig.create().
package com.mpush.api;

public interface Client {

    void start();

    void stop();

    void destroy();

    boolean isRunning();

    boolean healthCheck();

    void bindUser(String userId, String tags);

    void unbindUser();

    void ack(int messageId);
}
