/*
 * Recipient, privacy flag and message for sending a gift; the boxed isPrivate may be null.
 */
package com.obririo.tinychat.dal;

public class GiftSendInfo {
    public String recipient;
    public Boolean isPrivate;
    public String message;
}
