/*
 * Static helpers. getBleStatus checks the LE hardware feature, then whether an adapter exists,
 * then whether it is on, and returns the first check that fails. The UUID helpers build a UUID
 * from 16 raw bytes in either byte order.
 */
package com.lanlalio.app.android.helper.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Bluetooth Low Energy state and UUID decoding for the BLE plugin.
 */
public class BleUtils {
    public static final int STATUS_BLE_ENABLED = 0;
    public static final int STATUS_BLUETOOTH_NOT_AVAILABLE = 1;
    public static final int STATUS_BLE_NOT_AVAILABLE = 2;
    public static final int STATUS_BLUETOOTH_DISABLED = 3;

    /**
     * 0 when Bluetooth LE can be used now; otherwise why not.
     */
    public static int getBleStatus(Context context) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return STATUS_BLE_NOT_AVAILABLE;
        }
        BluetoothAdapter adapter = getBluetoothAdapter(context);
        if (adapter == null) {
            return STATUS_BLUETOOTH_NOT_AVAILABLE;
        }
        if (!adapter.isEnabled()) {
            return STATUS_BLUETOOTH_DISABLED;
        }
        return STATUS_BLE_ENABLED;
    }

    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when the system offers no Bluetooth service or no adapter; getBleStatus and
        // BleManager.connect both test for that.
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * The 16 bytes in the order they are written, most significant first.
     */
    public static UUID getUuidFromByteArrayBigEndian(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // The first eight bytes form the most significant half and the next eight the least. Extra
        // bytes are ignored, and fewer than 16 throw BufferUnderflowException.
        long high = buffer.getLong();
        long low = buffer.getLong();
        return new UUID(high, low);
    }

    /**
     * The 16 bytes as advertised, least significant first.
     */
    public static UUID getUuidFromByteArraLittleEndian(byte[] bytes) {
        // The whole array is reversed, so the input must be exactly 16 bytes. For example, 00 01 …
        // 0f becomes the UUID 0f0e0d0c-0b0a-0908-0706-050403020100.
        byte[] reversed = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            reversed[i] = bytes[bytes.length - 1 - i];
        }
        return getUuidFromByteArrayBigEndian(reversed);
    }
}
