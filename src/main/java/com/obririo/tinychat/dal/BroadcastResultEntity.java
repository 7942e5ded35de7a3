/*
 * Flags and error text describing the outcome of a broadcast start attempt.
 */
package com.obririo.tinychat.dal;

public class BroadcastResultEntity {
    public boolean broadcastStarted;
    public boolean passwordRequired;
    public boolean moderating;
    public boolean banned;
    public boolean canceled;
    public String error;
}
