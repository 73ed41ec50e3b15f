/*
 * Stand-in for the Meipai share SDK (com.renvozo.meipaimv.sdk; no registry serves it). Only the
 * members the project calls, written from its callers. No Meipai client can be reached from this
 * build: the SDK reports the client as not installed.
 */
package com.renvozo.meipaimv.sdk.modelmsg;

public class MeipaiSendMessageRequest {
    private MeipaiMessage message;
    private String transaction;
    private int scene;

    public void setMessage(MeipaiMessage message) {
        this.message = message;
    }

    public MeipaiMessage getMessage() {
        return message;
    }

    public void setTransaction(String transaction) {
        this.transaction = transaction;
    }

    public String getTransaction() {
        return transaction;
    }

    public void setScene(int scene) {
        this.scene = scene;
    }

    public int getScene() {
        return scene;
    }
}
