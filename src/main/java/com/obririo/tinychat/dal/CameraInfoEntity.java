/*
 * Serializable record of one camera's id, name, facing, orientation, aspect ratio, frame-rate
 * ranges and sizes.
 */
package com.obririo.tinychat.dal;

import java.io.Serializable;
import java.util.List;

public class CameraInfoEntity implements Serializable {
    public int ID;
    public String UniqueName;
    public boolean IsFrontFacing;

    public double PhisicalAspectRatio;
    public int Orientation;
    public List<FPSRangeEntity> FPSRanges;
    public List<SizeEntity> Sizes;
}
