/*
 * Keeps one process-wide GATT connection and runs every descriptor and characteristic write
 * through a FIFO of Runnables. connect closes any earlier connection. The callback then reports
 * the connection, discovers services and tells the listener, which can look up services, turn
 * notifications on and queue writes. A write runs on the caller's thread when the queue is idle;
 * otherwise it runs from writeDone, which each write completion and each refused write calls.
 * Notifications go straight to the listener.
 */
package com.lanlalio.app.android.helper.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

/**
 * One GATT connection at a time. A device takes one write at a time, so writes are queued and
 * each is issued when the one before it has completed.
 */
public class BleManager {
    private static final String TAG = "LANLALIO BleManager";
    /**
     * Descriptor that enableNotification writes so that the device itself starts or stops sending
     * notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static BleManager instance = null;

    private BluetoothGatt gatt = null;
    private BleManagerListenerImpl listener = null;
    private final Queue<Runnable> pendingWrites = new LinkedList<>();
    /**
     * True from the start of a write until writeDone finds the queue empty; while it is true,
     * queueWrite only appends.
     */
    private boolean writing = false;

    private BleManager() {
    }

    public static synchronized BleManager getInstance(Context context) {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    public void setBleListener(BleManagerListenerImpl listener) {
        this.listener = listener;
    }

    /**
     * Starts connecting to the device; the listener hears onConnected and onServicesDiscovered.
     */
    public boolean connect(Context context, String address) {
        BluetoothAdapter adapter = BleUtils.getBluetoothAdapter(context);
        if (adapter == null || address == null) {
            return false;
        }
        // Closing first keeps at most one connection open, and writes queued for the old
        // connection are dropped instead of running on it.
        disconnect();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // autoConnect is false, so one direct attempt is made. Its outcome arrives later in
        // gattCallback, and a non-null result only means the attempt began.
        gatt = device.connectGatt(context, false, gattCallback);
        return gatt != null;
    }

    public synchronized void disconnect() {
        // Resetting the flag together with the queue lets the next connection write at once,
        // instead of waiting for a completion that will never come.
        pendingWrites.clear();
        writing = false;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    public BluetoothGattService getGattService(String uuid) {
        BluetoothGatt current = gatt;
        return current == null ? null : current.getService(UUID.fromString(uuid));
    }

    public void enableNotification(BluetoothGattService service, String uuid, boolean enable) {
        final BluetoothGatt current = gatt;
        if (service == null || current == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));
        if (characteristic == null) {
            return;
        }
        // This only routes notifications to onCharacteristicChanged locally. The descriptor write
        // below asks the device to send them, and without that descriptor only the local part
        // happens.
        current.setCharacteristicNotification(characteristic, enable);
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            queueWrite(new Runnable() {
                @Override
                public void run() {
                    // A refused write produces no completion callback, so writeDone is called here
                    // to move the queue on.
                    if (!current.writeDescriptor(descriptor)) {
                        writeDone();
                    }
                }
            });
        }
    }

    public void writeService(BluetoothGattService service, String uuid, final byte[] value) {
        final BluetoothGatt current = gatt;
        if (service == null || current == null) {
            return;
        }
        final BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));
        if (characteristic == null) {
            Log.w(TAG, "No characteristic " + uuid);
            return;
        }
        queueWrite(new Runnable() {
            @Override
            public void run() {
                // The value is set when the Runnable runs, not when it is queued. All writes to
                // one characteristic share this object, so setting it early would overwrite a
                // value still waiting.
                characteristic.setValue(value);
                if (!current.writeCharacteristic(characteristic)) {
                    Log.w(TAG, "Write refused");
                    writeDone();
                }
            }
        });
    }

    /**
     * Example: on an idle queue the write is added, the flag is set, and the write is polled back
     * and run at once. With a write in flight it only waits, and writeDone runs it later.
     */
    private void queueWrite(Runnable write) {
        synchronized (this) {
            pendingWrites.add(write);
            if (writing) {
                return;
            }
            writing = true;
        }
        // Runs outside the lock so that the write, and any writeDone it triggers, does not hold
        // the monitor.
        pendingWrites.poll().run();
    }

    private void writeDone() {
        Runnable next;
        synchronized (this) {
            next = pendingWrites.poll();
            writing = next != null;
        }
        if (next != null) {
            next.run();
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (listener != null) {
                    listener.onConnected();
                }
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d(TAG, "Disconnected");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS && listener != null) {
                listener.onServicesDiscovered();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // Called whatever the status, so a failed write never stalls the queue.
            writeDone();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            writeDone();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            if (listener != null) {
                listener.onDataAvailable(characteristic);
            }
        }
    };
}
