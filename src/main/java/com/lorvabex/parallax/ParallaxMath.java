package com.lorvabex.parallax;

/** Allocation-free math helpers.
 *  Quaternions are float[4] in (w, x, y, z) order. */
final class ParallaxMath {

    private ParallaxMath() {}

    /** out = conj(a) * b. */
    static void conjMul(float[] a, float[] b, float[] out) {
        // Negating the vector part conjugates a; for unit quaternions that is the inverse, giving
        // the rotation from a to b.
        float aw = a[0], ax = -a[1], ay = -a[2], az = -a[3];
        float bw = b[0], bx = b[1], by = b[2], bz = b[3];
        out[0] = aw * bw - ax * bx - ay * by - az * bz;
        out[1] = aw * bx + ax * bw + ay * bz - az * by;
        out[2] = aw * by - ax * bz + ay * bw + az * bx;
        out[3] = aw * bz + ax * by - ay * bx + az * bw;
    }

    static void normalize(float[] q) {
        float w = q[0], x = q[1], y = q[2], z = q[3];
        float norm = (float) Math.sqrt(w * w + x * x + y * y + z * z);
        // A near-zero quaternion becomes the identity instead of dividing by zero into NaN.
        if (norm < 1e-9f) {
            q[0] = 1;
            q[1] = q[2] = q[3] = 0;
        } else {
            q[0] /= norm;
            q[1] /= norm;
            q[2] /= norm;
            q[3] /= norm;
        }
    }

    /** a = normalize(a*(1-t) + b*t), flipping b to the short arc first. */
    static void nlerp(float[] a, float[] b, float t) {
        float dot = a[0] * b[0] + a[1] * b[1] + a[2] * b[2] + a[3] * b[3];
        // q and -q are the same rotation; flipping b when the dot is negative blends along the
        // shorter arc.
        float sign = dot < 0 ? -1f : 1f;
        for (int i = 0; i < 4; i++) {
            a[i] = a[i] * (1 - t) + b[i] * sign * t;
        }
        normalize(a);
    }

    /**
     * Rotation between q and ref as a small-angle (x, y, z) vector, taken
     * from conj(q) * ref on the short arc.
     *
     * @param tmp scratch array of 4
     * @param out (x, y, z) rotation vector
     */
    static void relativeRotation(float[] q, float[] ref, float[] tmp,
                                 float[] out) {
        conjMul(q, ref, tmp);
        float sign = tmp[0] < 0 ? -1f : 1f;
        // For a small angle the vector part is about axis times angle/2, so doubling gives
        // radians: 0.1 rad gives about 0.05, then 0.1 out.
        out[0] = 2f * tmp[1] * sign;
        out[1] = 2f * tmp[2] * sign;
        out[2] = 2f * tmp[3] * sign;
    }

    /** Rotate a device-frame (x, y) pair into screen space for the current
     *  display rotation. */
    static void deviceToScreen(float x, float y, int rotation, float[] out) {
        // Masking maps any int onto the four rotations; for rotation 1, (1, 0) becomes (0, 1).
        switch (rotation & 3) {
            case 1:
                out[0] = -y;
                out[1] = x;
                break;
            case 2:
                out[0] = -x;
                out[1] = -y;
                break;
            case 3:
                out[0] = y;
                out[1] = -x;
                break;
            case 0:
            default:
                out[0] = x;
                out[1] = y;
                break;
        }
    }

    /** Eye-space shift for one viewer, as (du, dv) in (-1, 1). tanh keeps
     *  large tilts bounded. {gx, gy} is the screen-frame tilt; relDist
     *  scales it down. */
    static void eyeShift(float gx, float gy, float relDist, boolean left,
                         float[] out) {
        // Screen-y tilt drives u and screen-x tilt drives v; the left viewer gets the mirrored
        // shift.
        float u = (float) Math.tanh(-gy / relDist);
        float v = (float) Math.tanh(-gx / relDist);
        out[0] = left ? -u : u;
        out[1] = left ? -v : v;
    }

    /** Advances a critically damped spring (position, velocity) by dt toward target. */
    static void spring(float[] xv, float target, float omega, float dt) {
        float disp = xv[0] - target;
        float vel = xv[1];
        // The closed-form solution of a critically damped spring is exact for any dt, so large
        // frame gaps neither overshoot nor blow up.
        float e = (float) Math.exp(-omega * dt);
        xv[0] = target + (disp + (vel + omega * disp) * dt) * e;
        xv[1] = (vel - omega * ((vel + omega * disp) * dt)) * e;
    }

    /**
     * Cover scale and view offsets for a layer of size (w,h) showing crop
     * center (ax,ay) fraction, in a content area of (cw,ch) expanded by
     * margin on each side.
     */
    static void layout(float w, float h, float ax, float ay, float cw, float ch,
                       float margin, float[] out) {
        float cwIn = cw + 2f * margin;
        float chIn = ch + 2f * margin;
        // The larger ratio makes the layer cover the padded area. Since sw >= cw + 2 * margin, the
        // clamp bounds stay ordered (lo <= hi).
        float scale = Math.max(cwIn / w, chIn / h);
        float sw = w * scale;
        float sh = h * scale;
        // Limits keep the image edges outside the margin band. For w=1000, h=2000, cw=1080,
        // ch=1920, margin=40, the scale is 1.16 and ox is pinned at -40.
        float ox = clamp(cw * 0.5f - ax * sw, cw + margin - sw, -margin);
        float oy = clamp(ch * 0.5f - ay * sh, ch + margin - sh, -margin);
        out[0] = scale;
        out[1] = ox;
        out[2] = oy;
    }

    static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
