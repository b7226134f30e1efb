/*
 * Drives the BluetoothLowEnergy plugin of a game page through Robolectric's Bluetooth shadows. The
 * page calls send, and the test answers the plugin's scan with a built advertisement, connects the
 * shadow GATT, offers a UART service and records every characteristic write. The tests then check
 * how the text is split into writes and how notifications form the reply. They also check the
 * errors for a silent device, a device without the service, Bluetooth off, a missing permission
 * and no device at all.
 */
package com.lanlalio.app;

import static com.lanlalio.app.ServerTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;

import com.lanlalio.app.android.helper.ble.BleUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The BluetoothLowEnergy plugin, with Robolectric's Bluetooth shadows as the device. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * UART service and its two characteristics: TX takes the app's writes and RX sends
     * notifications. CONFIG is the descriptor UUID that BleManager also writes to turn
     * notifications on.
     */
    private static final UUID UART = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID TX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID RX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private GamePage page;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        ServerTestSupport.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        // The permissions and the LE feature are set so the plugin's checks pass; one test below
        // takes a permission away again.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        page = new GamePage("file:///sdcard/.lanlalio/", "e.html");
        adapter = BleUtils.getBluetoothAdapter(page.activity);
        shadowOf(adapter).setEnabled(true);
    }

    /** An advertisement with the given 128-bit service (little-endian, as sent) and the name. */
    static byte[] advertisement(UUID service) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.writeBytes(new byte[] {0x02, 0x01, 0x06, 0x11, 0x07});
        byte[] uuid = new byte[16];
        // Each pass takes one byte from each half, most significant first, and stores it from the
        // end backwards, so the 16 bytes come out fully reversed. For example, the top byte of the
        // most significant half lands at index 15; getUuidFromByteArraLittleEndian turns the bytes
        // back into the same UUID.
        for (int i = 0; i < 8; i++) {
            uuid[15 - i] = (byte) (service.getMostSignificantBits() >>> (56 - 8 * i));
            uuid[7 - i] = (byte) (service.getLeastSignificantBits() >>> (56 - 8 * i));
        }
        record.writeBytes(uuid);
        record.writeBytes(new byte[] {0x09, 0x09});
        record.writeBytes("Lanlalio".getBytes(StandardCharsets.US_ASCII));
        record.writeBytes(new byte[31]);
        return record.toByteArray();
    }

    /** The device answers a scan: its advertisement reaches the scan callback on the main thread. */
    private BluetoothDevice advertise(byte[] record) {
        // Waits until the plugin has registered its scan callback, since the scan may start only
        // after exec has returned.
        waitUntil("scan", () -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Lanlalio");
        // Hands the record over with signal strength -50, as if the device had answered the scan.
        scan.onLeScan(device, -50, record);
        return device;
    }

    /**
     * What the device offers: TX is writable, and RX notifies and carries the config descriptor
     * that enabling notifications writes.
     */
    private static BluetoothGattService uartService() {
        BluetoothGattService service = new BluetoothGattService(UART, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        return service;
    }

    /**
     * Set by sendToDevice and kept so that a test can feed notifications back through the app's
     * own callback afterwards.
     */
    private BluetoothGatt gatt;
    private BluetoothGattService service;
    private BluetoothGattCallback app;

    /** Sends the text and plays the device until the whole text is written; returns the writes. */
    private List<String> sendToDevice(String text) {
        assertEquals("", page.exec("BluetoothLowEnergy", "send", "[\"" + text + "\"]"));
        BluetoothDevice device = advertise(advertisement(UART));
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        service = uartService();
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(service.getCharacteristic(RX));
        // The app's callback is kept and wrapped, so the test sees every write while the app still
        // receives each event.
        app = shadowOf(gatt).getGattCallback();
        List<String> written = Collections.synchronizedList(new ArrayList<>());
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                // Recorded at the moment of the write; the app sets the value just before writing,
                // so each entry is one slice.
                written.add(new String(characteristic.getValue(), StandardCharsets.UTF_8));
                app.onCharacteristicWrite(g, characteristic, status);
            }
        });
        // Reporting the connection starts the app's chain, from service discovery to the queued
        // writes.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Ends once the slices joined give the text, whatever their number.
        waitUntil("written", () -> String.join("", written).equals(text));
        return written;
    }

    private void waitForResult(String part) {
        StringBuilder results = new StringBuilder();
        // The builder keeps everything read so far, so a part split across several reads is still
        // found.
        waitUntil(part, () -> results.append(page.results()).toString().contains(part));
    }

    @Test
    public void sendConnectsToTheUartDeviceWritesSlicesAndReturnsTheReply() {
        List<String> written = sendToDevice("START station=7 team=blue; please answer");
        // The 40-character text is cut into two 20-character slices, sent in order.
        assertEquals(List.of("START station=7 team", "=blue; please answer"), written);

        BluetoothGattCharacteristic rx = service.getCharacteristic(RX);
        rx.setValue("OK 7");
        // Two notifications pass through the app's own callback; the page must report them joined.
        app.onCharacteristicChanged(gatt, rx);
        rx.setValue(" done");
        app.onCharacteristicChanged(gatt, rx);
        waitForResult("OK 7 done");
    }

    @Test
    public void aDeviceThatDoesNotAnswerIsAnError() {
        // The device takes the write but never notifies, so the plugin must give up with the
        // no-response error.
        sendToDevice("PING");
        waitForResult("No response on BLE Uart");
    }

    @Test
    public void aLanlalioDeviceWithoutTheUartServiceIsAnError() throws Exception {
        page.exec("BluetoothLowEnergy", "send", "[\"hi\"]");
        // Any service other than UART; the device still carries the name, so it is found and then
        // rejected.
        advertise(advertisement(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")));
        // Checked without waiting, so the rejection is already reported by the time the scan
        // callback returns.
        assertTrue(page.results().contains("doesn't offer UART Service"));
    }

    @Test
    public void bluetoothOffOrMissingPermissionEndsAtOnce() {
        shadowOf(adapter).setEnabled(false);
        assertTrue(page.exec("BluetoothLowEnergy", "send", "[\"hi\"]").contains("it is disabled"));
        // Bluetooth is still off here, yet the permission message wins, so the permission check
        // comes before the enabled check.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_ADMIN);
        assertTrue(page.exec("BluetoothLowEnergy", "send", "[\"hi\"]").contains("Please give us permission"));
    }

    @Test
    public void noDeviceFoundTimesOut() {
        // No advertisement is ever delivered, so the scan must end with the not-found result.
        page.exec("BluetoothLowEnergy", "send", "[\"hi\"]");
        waitForResult("Unable to find Lanlalio Bluetooth");
    }
}
