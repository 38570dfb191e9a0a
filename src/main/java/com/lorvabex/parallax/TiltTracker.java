/*
 * Turns rotation-vector or accelerometer events into a smoothed two-axis eye offset for parallax.
 * onSensorChanged stores the latest orientation and snaps the rest frame when recentering is
 * pending. It notifies the listener only when movement since the last notifying event passes a
 * threshold. step runs once per frame with the frame time: it drifts the rest frame toward the
 * current pose, converts the difference to screen axes and an eye offset, and advances two springs
 * toward it, whose positions x and y return. start must come before any events, and stop
 * unregisters the listener.
 */
package com.lorvabex.parallax;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/** Device-motion capture and inertial processing: delta-from-wake math,
 *  an accelerometer-only fallback, and a framerate-independent spring. */
final class TiltTracker implements SensorEventListener {

    interface Listener { void onTiltInput(); }

    private final SensorManager sensorManager;
    private final Sensor sensor;
    /**
     * True only when the chosen sensor is the accelerometer, which happens only when no
     * rotation-vector sensor exists.
     */
    private final boolean accelOnly;
    private final Listener listener;

    /**
     * quat is the current pose, quatRef the slowly drifting rest frame, and quatWake the pose at
     * the last event that notified the listener.
     */
    private final float[] quat = {1, 0, 0, 0};
    private final float[] quatRef = {1, 0, 0, 0};
    private final float[] quatWake = {1, 0, 0, 0};
    private final float[] quatTemp = new float[4];
    private final float[] relRotation = new float[3];
    private final float[] screen = new float[2];
    private final float[] eyeOffset = new float[2];
    /**
     * gravity is the low-passed unit gravity vector; gravityRef and gravityWake play the roles of
     * quatRef and quatWake in accelerometer mode.
     */
    private final float[] gravity = new float[3];
    private final float[] gravityRef = new float[3];
    private final float[] gravityWake = new float[3];
    private final float[] springX = new float[2];
    private final float[] springY = new float[2];
    private float targetX, targetY, lastTx, lastTy;
    private boolean recenter;
    private boolean hasSample;
    private boolean running;
    private long lastNanos;

    /**
     * mode indexes the EngineConfig tables through clampIndex; these three fields are volatile, so
     * a value written on another thread is visible on the next event or step.
     */
    volatile int mode = 1;
    volatile boolean invert;
    volatile int rotation;

    // wake test: angular movement since the last event that caused a wake
    private static final float WAKE_ANGLE = 0.0025f;

    TiltTracker(Context c, Listener l) {
        listener = l;
        sensorManager = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
        Sensor s = null;
        boolean aOnly;
        // Prefers the game rotation vector, then the rotation vector, then the accelerometer; if
        // none exists, sensor stays null and start does nothing.
        if (sensorManager != null) {
            s = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
            if (s == null) s = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if (s == null) {
                s = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                aOnly = s != null;
            } else aOnly = false;
        } else aOnly = false;
        sensor = s;
        accelOnly = aOnly;
    }

    boolean hasSensor() { return sensor != null; }

    void start() {
        if (running || sensor == null) return;
        running = true;
        // A new session snaps the rest frame on its first event and treats its first step as a
        // 1/60 s frame.
        recenter = true; hasSample = false; lastNanos = 0;
        try {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        } catch (Throwable ignored) {
            // A registration failure leaves the tracker stopped, so a later start can try again.
            running = false;
        }
    }

    void stop() {
        if (!running) return;
        running = false;
        try { sensorManager.unregisterListener(this); } catch (Throwable ignored) {}
    }

    /** Re-snaps the rest frame to the current orientation and resets the springs. */
    void recenterNow() {
        // Only sets the flag; the rest and wake frames are updated on the next sensor event.
        recenter = true;
        springX[0] = springX[1] = springY[0] = springY[1] = 0f;
        lastTx = lastTy = 0f;
        targetX = 0f; targetY = 0f;
    }

    @Override public void onSensorChanged(SensorEvent event) {
        if (!running) return;
        boolean significant;
        if (accelOnly) {
            float len = (float) Math.sqrt(
                    event.values[0] * event.values[0]
                  + event.values[1] * event.values[1]
                  + event.values[2] * event.values[2]);
            // A near-zero vector cannot be normalized, so the event is dropped.
            if (len < 0.001f) return;
            for (int i = 0; i < 3; i++)
                gravity[i] = gravity[i] * 0.8f + (event.values[i] / len) * 0.2f;
            if (recenter) {
                System.arraycopy(gravity, 0, gravityRef, 0, 3);
                System.arraycopy(gravity, 0, gravityWake, 0, 3);
                recenter = false;
            }
            // Movement is the sum of per-axis differences from the wake vector. The wake vector
            // moves only when that sum passes 0.005, so slow drift builds up until it crosses the
            // threshold.
            significant = Math.abs(gravity[0] - gravityWake[0])
                        + Math.abs(gravity[1] - gravityWake[1])
                        + Math.abs(gravity[2] - gravityWake[2]) > 0.005f;
            if (significant) System.arraycopy(gravity, 0, gravityWake, 0, 3);
        } else {
            SensorManager.getQuaternionFromVector(quatTemp, event.values);
            System.arraycopy(quatTemp, 0, quat, 0, 4);
            ParallaxMath.normalize(quat);
            if (recenter) {
                System.arraycopy(quat, 0, quatRef, 0, 4);
                System.arraycopy(quat, 0, quatWake, 0, 4);
                recenter = false;
            }
            ParallaxMath.relativeRotation(quatWake, quat, quatTemp, relRotation);
            significant = Math.abs(relRotation[0]) + Math.abs(relRotation[1])
                        + Math.abs(relRotation[2]) > WAKE_ANGLE;
            if (significant) System.arraycopy(quat, 0, quatWake, 0, 4);
        }
        hasSample = true;
        if (significant && listener != null) listener.onTiltInput();
    }

    /** The framerate-independent spring step. Returns true while the motion
     *  has not yet settled. */
    boolean step(long frameTimeNanos) {
        // The first frame after start uses 1/60 s, and large gaps are clamped to 0.05 s, so a 200
        // ms stall advances the spring as if 50 ms had passed.
        float dt = lastNanos == 0 ? 1f / 60f : (frameTimeNanos - lastNanos) / 1e9f;
        lastNanos = frameTimeNanos;
        dt = ParallaxMath.clamp(dt, 0f, 0.05f);

        if (hasSample) {
            float recenterTime = EngineConfig.recenter[clampIndex(EngineConfig.recenter)];
            // rk = 1 − e^(−dt/τ) makes the drift independent of frame rate, because two steps of
            // dt move as far as one step of 2dt; e.g. dt = 0.05 s with τ = 1 s gives rk ≈ 0.049.
            float rk = 1f - (float) Math.exp(-dt / recenterTime);
            if (accelOnly) {
                for (int i = 0; i < 3; i++)
                    gravityRef[i] += (gravity[i] - gravityRef[i]) * rk;
                float rx = gravity[0] - gravityRef[0];
                float ry = gravity[1] - gravityRef[1];
                float rz = gravity[2] - gravityRef[2];
                // pitch and roll are the x and y components of the deviation crossed with the
                // reference gravity, turning the change in gravity into rotation about the device
                // axes.
                float pitch = ry * gravityRef[2] - rz * gravityRef[1];
                float roll = rz * gravityRef[0] - rx * gravityRef[2];
                ParallaxMath.deviceToScreen(pitch, roll, rotation, screen);
            } else {
                // The rest frame is pulled toward the current pose first, so a held tilt slowly
                // brings the offset back toward zero.
                ParallaxMath.nlerp(quatRef, quat, rk);
                ParallaxMath.relativeRotation(quatRef, quat, quatTemp, relRotation);
                ParallaxMath.deviceToScreen(relRotation[0], relRotation[1], rotation, screen);
            }
            float a = EngineConfig.maxAngle[clampIndex(EngineConfig.maxAngle)];
            ParallaxMath.eyeShift(screen[0], screen[1], a, invert, eyeOffset);
            targetX = eyeOffset[0];
            targetY = eyeOffset[1];
        }

        // The springs step even without samples, settling toward the last target, which is zero
        // after recenterNow.
        float springRate = EngineConfig.spring[clampIndex(EngineConfig.spring)];
        ParallaxMath.spring(springX, targetX, springRate, dt);
        ParallaxMath.spring(springY, targetY, springRate, dt);
        float targetMove = Math.abs(targetX - lastTx) + Math.abs(targetY - lastTy);
        lastTx = targetX; lastTy = targetY;
        // Reports unsettled while either spring is off its target, either spring's second slot
        // exceeds 0.002, or the target moved more than 0.00006 since the previous step.
        return Math.abs(springX[0] - targetX) > 0.0004f
            || Math.abs(springY[0] - targetY) > 0.0004f
            || Math.abs(springX[1]) > 0.002f
            || Math.abs(springY[1]) > 0.002f
            || targetMove > 0.00006f;
    }

    /**
     * Clamps mode into the table's range, e.g. mode 5 with three entries uses index 2, and a
     * negative mode uses 0.
     */
    private int clampIndex(float[] table) { return Math.max(0, Math.min(table.length - 1, mode)); }

    float x() { return springX[0]; }
    float y() { return springY[0]; }

    @Override public void onAccuracyChanged(Sensor s, int accuracy) {}
}
