/*
 * Serializable width and height pair with public fields and a two-value constructor.
 */
package com.obririo.tinychat.dal;

import java.io.Serializable;

public class SizeEntity implements Serializable{

    public int width;
    public int height;

    public SizeEntity(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
