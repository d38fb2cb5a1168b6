// Stand-in for the bracelet BLE control library's ExDeviceEntity: a bracelet and its latest health data.
package com.huichenghe.bleControl.Ble;

public class ExDeviceEntity {

    public static class HealthData {
        public final int heartRate;
        public final int steps;

        public HealthData(int heartRate, int steps) {
            this.heartRate = heartRate;
            this.steps = steps;
        }

        public int getHeartRate() {
            return heartRate;
        }

        public int getSteps() {
            return steps;
        }
    }

    private final HealthData healthy;

    public ExDeviceEntity(HealthData healthy) {
        this.healthy = healthy;
    }

    public HealthData getHealthy() {
        return healthy;
    }
}
