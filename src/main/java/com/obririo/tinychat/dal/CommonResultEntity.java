/*
 * Generic request outcome with a failure flag, status, description and numeric code.
 */
package com.obririo.tinychat.dal;

public class CommonResultEntity {
    public boolean failed;
    public String status;
    public String statusDescription;
    public int code;

}
