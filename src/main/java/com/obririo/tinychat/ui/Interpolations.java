/*
 * Maps progress t in [0, 1] to an ease-in-out curve; for example, t = 0.25 gives 0.124.
 */
package com.obririo.tinychat.ui;

public class Interpolations {
    public static float easeInOut(float t) {
        if (t <= 0.0f) return 0.0f;
        if (t >= 1.0f) return 1.0f;

        float b = 0.0f;
        float c = 1000.0f;
        t *= 2.0f;

        if (t < 1) return (c/2*t*t + b - 1) / 1000;
        t--;
        return (-c/2 * (t*(t-2) - 1) + b - 1) / 1000;
    }
}
