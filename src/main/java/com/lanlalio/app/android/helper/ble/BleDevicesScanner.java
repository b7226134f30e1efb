/*
 * Wraps the start and stop of one filtered LE scan around a single flag, so repeated start or stop
 * calls do nothing. Both methods lock the scanner, which keeps the flag and the adapter calls in
 * step.
 */
package com.lanlalio.app.android.helper.ble;

import android.bluetooth.BluetoothAdapter;

import java.util.UUID;

/**
 * Scans for LE devices that advertise one of the given services and hands each to the callback.
 */
public class BleDevicesScanner {
    private final BluetoothAdapter adapter;
    private final UUID[] serviceUuids;
    private final BluetoothAdapter.LeScanCallback callback;
    private boolean scanning = false;

    public BleDevicesScanner(BluetoothAdapter adapter, UUID[] serviceUuids, BluetoothAdapter.LeScanCallback callback) {
        this.adapter = adapter;
        this.serviceUuids = serviceUuids;
        this.callback = callback;
    }

    public synchronized void start() {
        if (!scanning && adapter != null) {
            // The flag takes the adapter's answer, so a refused start leaves it false and the next
            // start tries again; a null adapter never scans.
            scanning = adapter.startLeScan(serviceUuids, callback);
        }
    }

    public synchronized void stop() {
        if (scanning) {
            scanning = false;
            adapter.stopLeScan(callback);
        }
    }
}
