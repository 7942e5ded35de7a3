/*
 * Serializable room type with a numeric id and a name.
 */
package com.obririo.tinychat.dal;

import java.io.Serializable;

public class RoomTypeEntity implements Serializable {
    public int id;
    public String name;
}
