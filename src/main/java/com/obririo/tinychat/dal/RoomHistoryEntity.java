/*
 * Serializable room history row: id, connect id, name and usage count.
 */
package com.obririo.tinychat.dal;

import java.io.Serializable;

public class RoomHistoryEntity implements Serializable {

    public long id;
    public String ConnectID;
    public String Name;
    public long UsageCount;
}
