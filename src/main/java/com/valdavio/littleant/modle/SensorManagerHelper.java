/*
 * Turns accelerometer readings into shake callbacks: samples that arrive less than UPDATE_INTERVAL
 * after the last accepted one are dropped, and a shake is a jump between accepted samples fast
 * enough to pass SPEED_THRESHOLD.
 */
package com.valdavio.littleant.modle;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/** Listens to the accelerometer from construction until stop() and calls the listener once per shake (at most once a second). */
public class SensorManagerHelper implements SensorEventListener {
    private static final int SPEED_THRESHOLD = 3000;
    private static final int UPDATE_INTERVAL = 70;
    private static final int SHAKE_GAP = 1000;

    private final SensorManager sensorManager;
    private OnShakeListener onShakeListener;
    private float lastX, lastY, lastZ;
    /**
     * Starting at -SHAKE_GAP lets the very first qualifying sample fire, since now - (-1000) >=
     * 1000 for any uptime.
     */
    private long lastUpdateTime, lastShakeTime = -SHAKE_GAP;
    private boolean hasLast;

    public interface OnShakeListener {
        void onShake();
    }

    public SensorManagerHelper(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // With no sensor service or no accelerometer, nothing is registered and onShake never
        // fires; stop can still be called.
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void setOnShakeListener(OnShakeListener listener) {
        onShakeListener = listener;
    }

    public void stop() {
        if (sensorManager != null) sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long now = SystemClock.uptimeMillis();
        long interval = now - lastUpdateTime;
        if (hasLast && interval < UPDATE_INTERVAL) return;
        float x = event.values[0], y = event.values[1], z = event.values[2];
        float dx = x - lastX, dy = y - lastY, dz = z - lastZ;
        boolean had = hasLast;
        lastUpdateTime = now;
        lastX = x;
        lastY = y;
        lastZ = z;
        hasLast = true;
        // The first sample only sets the baseline; after it, interval is at least 70 ms here, so
        // the division below never sees 0.
        if (!had) return;
        // Example: a change of (3, 4, 0) over 100 ms gives 5 / 100 * 10000 = 500, far below 3000,
        // while a change of length 21 over 70 ms reaches exactly 3000.
        double speed = Math.sqrt(dx * dx + dy * dy + dz * dz) / interval * 10000;
        if (speed >= SPEED_THRESHOLD && now - lastShakeTime >= SHAKE_GAP) {
            lastShakeTime = now;
            if (onShakeListener != null) onShakeListener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
