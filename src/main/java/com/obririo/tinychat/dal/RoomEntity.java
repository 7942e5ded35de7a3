/*
 * Serializable room listing whose type field holds one of the constants below.
 */
package com.obririo.tinychat.dal;

import java.io.Serializable;

public class RoomEntity implements Serializable {

    /**
     * A new instance's type defaults to 0, which equals TYPE_RTMP, not TYPE_UNKNOWN.
     */
    public static final int TYPE_RTMP = 0;
    public static final int TYPE_WEBRTC = 1;
    public static final int TYPE_UNKNOWN = -1;

    public String label;
    public String pic;
    public String viewers;
    public String broadcasts;
    public String room;
    public int stype;
    public boolean promoted;
    public int type;
}
