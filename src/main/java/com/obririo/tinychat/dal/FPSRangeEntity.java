/*
 * Serializable frame-rate range type that declares no fields.
 */
package com.obririo.tinychat.dal;

import java.io.Serializable;

public class FPSRangeEntity implements Serializable{

}
