// Stand-in for the bracelet BLE control library's ExBleManager: no Bluetooth is used; it keeps the
// context it was initialised with and whether scanning was stopped.
package com.huichenghe.bleControl;

import android.content.Context;

import com.huichenghe.bleControl.Ble.ExDeviceEntity;

public class ExBleManager {

    /** Told of each bracelet heard during a scan (no bracelets exist here). */
    public interface ExLeScanCallback {
        void onLeScan(ExDeviceEntity device, String address);
    }

    private static ExBleManager instance;
    public Context context;
    public boolean scanStopped;

    public static synchronized ExBleManager getInstance() {
        if (instance == null) {
            instance = new ExBleManager();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        scanStopped = false;
    }

    public void stopLeScan(ExLeScanCallback callback) {
        scanStopped = true;
    }
}
