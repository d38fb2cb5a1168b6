// Stand-in for the bracelet BLE control library's BluetoothLeService: a started service that only
// records that it runs (getInstance() is non-null while it does).
package com.huichenghe.bleControl.Ble;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BluetoothLeService extends Service {
    private static BluetoothLeService instance;

    public static BluetoothLeService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
