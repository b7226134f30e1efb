/*
 * A listener overrides only the events it needs. BleManager calls these from its GATT callback,
 * and only while a listener is set.
 */
package com.lanlalio.app.android.helper.ble;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * What BleManager tells about its connection; each callback does nothing unless overridden.
 */
public class BleManagerListenerImpl {

    public void onConnected() {
    }

    public void onServicesDiscovered() {
    }

    public void onDataAvailable(BluetoothGattCharacteristic characteristic) {
    }
}
