package com.lanlalio.app.android.cordova.plugin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.util.Log;

import com.lanlalio.app.android.helper.PermissionsHelper;
import com.lanlalio.app.android.helper.ble.BleDevicesScanner;
import com.lanlalio.app.android.helper.ble.BleManager;
import com.lanlalio.app.android.helper.ble.BleManagerListenerImpl;
import com.lanlalio.app.android.helper.ble.BleUtils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin that sends one text to a nearby "Lanlalio" device over the UART service and
 * returns the reply. execute returns as soon as scanning starts; the result arrives later through
 * callbackContext. Every path ends in exactly one success or error result, and a timer raises the
 * error if no step follows in time.
 */
public class BluetoothLowEnergy extends CordovaPlugin {
	public static final String SEND = "send";
	private static final String TAG = "Lanlalio BluetoothLE";
	// Nordic UART service and its characteristics
	private static final String UUID_SERVICE = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
	private static final String UUID_TX = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
	private static final String UUID_RX = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
	private BleDevicesScanner mScanner = null;
	private BleManager mBleManager = null;

	/**
	 * Checks run in this order: API level 18, then scan permissions, then the manager, then
	 * adapter state. A false return means the error has already been sent to JavaScript. Once
	 * permissions are granted, the call has to be repeated.
	 */
	private boolean checkBluetoothPermissionAndCreateBleManager() {
		// Check if context supports Bluetooth devices
		boolean success = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
		if (!success) {
			bleError("This android Version does not supports Bluetooth Low Energy! Sorry!");
			return false;
		}

		// Check Lanlalio permission
		if (!PermissionsHelper.checkBLEScanPermissions(cordova.getActivity())) {
			PermissionsHelper.requestBLEScanPermissions(cordova.getActivity());
			bleError("Please give us permission to use Bluetooth on your device and scan for Lanlalio devices.");
			return false;
		}

		// Create BleManager
		if (mBleManager == null) {
			// Created once and reused by later calls. Any listener set on it is replaced by the
			// next found device.
			mBleManager = BleManager.getInstance(cordova.getActivity());
			LOG.d(TAG, "Bluetooth enabled, BleManager created.");
		}

		// Check BLE status
		int bleStatus = BleUtils.getBleStatus(this.webView.getContext());
		if (bleStatus != BleUtils.STATUS_BLE_ENABLED) {
			bleError("This function needs Bluetooth, but it is disabled. Please turn it on in your Android settings.");
			return false;
		}
		return true;
	}

	public CallbackContext callbackContext;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Stored in a field so that timers and BLE callbacks can answer later. A new call replaces
		// it, so late results from an earlier call go to the newest caller.
		this.callbackContext = callbackContext;
		if (action.equals(SEND)) {
			// An unknown action or missing argument returns false, which Cordova treats as an
			// unhandled action.
			if (args.length() > 0) {
				String text = args.getString(0);
				boolean result = this.bleSendUart(text);
				LOG.d(TAG, "send returned " + result);
				return result;
			}
		}
		return false;
	}

	public boolean bleSendUart(final String textToSend) {
		if (!checkBluetoothPermissionAndCreateBleManager()) {
			return false;
		}
		LOG.d(TAG, "Bluetooth enabled, scanning for devices to send: '" + textToSend + "'");
		// ### TIMEOUT START
		bleErrorTimeout("Unable to find Lanlalio Bluetooth. Please check if you are close enough. Occasionally devices may be broken.", 5000);
		BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {


			@Override
			public void onLeScan(BluetoothDevice device, final int rssi, final byte[] scanRecord) {
				String name = device.getName();
				LOG.d(TAG, " onLEScan() Name: " + name + " rssi " + rssi + " scan Record " + scanRecord.toString());
				// The name must match exactly and case-sensitively; devices that report no name
				// are skipped too.
				if (!"Lanlalio".equals(name)) {
					LOG.d(TAG, "Found other Device: " + device.getName());
					return;
				}
				LOG.d(TAG, "Found Lanlalio Device connecting to UART ...");
				BluetoothDeviceData deviceData = new BluetoothDeviceData();
				deviceData.device = device;
				deviceData.rssi = rssi;
				deviceData.scanRecord = scanRecord;
				decodeScanRecords(deviceData);
				// Besides the name, the scan record must list the UART service UUID as a 16- or
				// 128-bit service UUID.
				if (deviceData.type == BluetoothDeviceData.kType_Uart) {
					LOG.d(TAG, "UART device...");

					mBleManager.setBleListener(new BleManagerListenerImpl() {
						// Called from both onConnected and onServicesDiscovered. If the service is
						// not discovered yet, nothing is sent and sent stays false, so the call
						// after discovery sends instead. Once sent is true, later calls do
						// nothing.
						private void sendcommand() {
							if (!sent) {
								mUartService = mBleManager.getGattService(UUID_SERVICE);
								if (textToSend == null) {
									Log.d(TAG, "Text is null");
									return;
								}

								if (mUartService != null) {
									sendData(textToSend, new SendDataCompletionHandler() {
										// Ensures the delayed task below collects and reports only
										// once.
										private boolean mBleManagerConnected = true;

										@Override
										public void sendDataResponse(String data) {
											Log.d(TAG, "UART Device response: " + data);
											if (data != null) {
												int length = data.length();
												if (length > 0) {
													// The first non-empty reply cancels the "No
													// response" timeout. The wait of 1000 ms lets
													// further RX notifications reach mDataBuffer; the
													// result is built from the whole buffer, not just
													// this first reply.
													bleCacncelErrorTimeout();
													Timer mTimer = new Timer();
													mTimer.schedule(new TimerTask() {
														@Override
														public void run() {
															if (mBleManagerConnected) {
																bleCacncelErrorTimeout();
																mBleManagerConnected = false;
																mBleManager.disconnect();
																String data = "";
																// Notifications may still be added on the callback thread.
																synchronized (mDataBuffer) {
																	for (Iterator<UartDataChunk> iterator = mDataBuffer.iterator(); iterator.hasNext();) {
																		UartDataChunk chunk = iterator.next();
																		data += bytesToText(chunk.mData, false);
																	}
																}
																callbackContext.success(data);
																PluginResult result = new PluginResult(PluginResult.Status.OK, data);
																result.setKeepCallback(false);
																Log.d(TAG + " ", data);
																callbackContext.sendPluginResult(result);
															} else {
																cancel();
															}
															// The one run is done, so the timer's thread ends.
															mTimer.cancel();
														}
													}, 1000);
												}
											}

										}
									});
									// Set only after a write was issued, so a missing service lets
									// the next callback retry.
									sent = true;
									Log.d(TAG, "sent " + textToSend);
								}
							}
						}

						@Override
						public void onServicesDiscovered() {
							mUartService = mBleManager.getGattService(UUID_SERVICE);
							enableRxNotifications();
							sendcommand();
						}

						@Override
						public void onConnected() {
							sendcommand();
						}

						private BluetoothGattService mUartService = null;
						private boolean isRxNotificationEnabled = false;
						private boolean sent = false;
						private final Handler sendDataTimeoutHandler = new Handler();

						protected void enableRxNotifications() {
							isRxNotificationEnabled = true;

							mBleManager.enableNotification(mUartService, UUID_RX, true);
						}

						private SendDataCompletionHandler sendDataCompletionHandler = null;

						// Only one reply can be awaited at a time. A send made while a handler is
						// pending is dropped without writing anything.
						protected void sendData(byte[] data, SendDataCompletionHandler completionHandler) {
							if (completionHandler == null) {
								// If there is not a completion handler, preserve simple send
								sendData(data);
								return;
							}
							if (!isRxNotificationEnabled) {
								Log.w(TAG, "sendData warning: RX notification not enabled. completionHandler will not be executed");
							}
							if (sendDataCompletionHandler != null) {
								Log.d(TAG, "sendData error: waiting for a previous response");
								return;
							}
							Log.d(TAG, "sendData");
							sendDataCompletionHandler = completionHandler;
							sendData(data);
						}

						protected void sendData(String text, SendDataCompletionHandler completionHandler) {

							Charset charset = Charset.forName("UTF-8");
							byte[] data = text.getBytes(charset);

							sendData(data, completionHandler);
						}

						protected void sendData(String text) {
							Charset charset = Charset.forName("UTF-8");
							byte[] data = text.getBytes(charset);

							sendData(data);
						}

						/**
						 * Writes the given data to the UART TX characteristic.
						 * 
						 * @param data
						 *            raw data.
						 */
						protected void sendData(byte[] data) {
							// Writes are split into slices of kTxMaxCharacters bytes, e.g. 45
							// bytes go out as 20, 20 and 5. Empty data writes nothing but still
							// arms the 3000 ms timeout, which replaces the connection timeout.
							if (mUartService != null) {
								// Split the value into chunks (UART service has a maximum number of characters that can be written )
								for (int i = 0; i < data.length; i += kTxMaxCharacters) {
									byte[] buffer = Arrays.copyOfRange(data, i, Math.min(i + kTxMaxCharacters, data.length));
									mBleManager.writeService(mUartService, UUID_TX, buffer);
								}
								bleErrorTimeout("No response on BLE Uart", 3000);
							} else {
								LOG.w(TAG, "Uart Service not discovered. Unable to send data");
								bleError("The discovered Lanlalio Device does not offer Bluetooth Service.");
							}

						}

						private volatile int mReceivedBytes;
						private volatile int mSentBytes;
						private volatile SpannableStringBuilder mTextSpanBuffer;

						@Override
						public void onDataAvailable(BluetoothGattCharacteristic characteristic) {
							// Check if it has the correct characteristic
							if (characteristic.getService().getUuid().toString().equalsIgnoreCase(UUID_SERVICE) && characteristic.getUuid().toString().equalsIgnoreCase(UUID_RX)) {
								byte[] data = characteristic.getValue();
								String dataString = new String(data, Charset.forName("UTF-8"));
								if (sendDataCompletionHandler != null) {
									Log.d(TAG, "sendData received " + dataString);
									SendDataCompletionHandler handler = sendDataCompletionHandler;
									sendDataCompletionHandler = null;
									handler.sendDataResponse(dataString); // The correct response is received
									// is important to set sendDataCompletionHandler to null before sending completionhandler to prevent a loop
																				// if responses are send one after the other
								} else {
									// Uhandled response
									Log.d(TAG, "received without sendDataCompletionHandler " + dataString);
								}
							}
							if (characteristic.getService().getUuid().toString().equalsIgnoreCase(UUID_SERVICE) && characteristic.getUuid().toString().equalsIgnoreCase(UUID_RX)) {
								final byte[] data = characteristic.getValue();
								mReceivedBytes += data.length;

								final long timestamp = System.currentTimeMillis();

								// Add new packet to the data buffer
								UartDataChunk dataChunk = new UartDataChunk(timestamp, UartDataChunk.TRANSFERMODE_RX, data);
								synchronized (mDataBuffer) {
									mDataBuffer.add(dataChunk);
								}
								Log.d(TAG, "sendData received data: " + bytesToText(data, true));
							}
						}

					});
					// The scan stops before connecting. The 300 ms sleep blocks the scan callback
					// thread.
					mScanner.stop();

					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// The buffer is created lazily under a class lock; otherwise it is cleared, so
					// each connection starts with no chunks from an earlier exchange.
					if (mDataBuffer == null) {
						synchronized (getClass()) {
							if (mDataBuffer == null) {
								mDataBuffer = new ArrayList<UartDataChunk>();
							}
						}
					} else
						mDataBuffer.clear();
					// Connect to Uart
					if (mBleManager.connect(cordova.getActivity(), device.getAddress())) {
						LOG.d(TAG, "...connecting to uart ...");
						// ### TIMEOUT START
						bleErrorTimeout("Connection timed out. Lanlalio device in use by another Person?", 4000);

					} else {
						LOG.d(TAG, "... connection failed!");
						bleError("Connection failed. Lanlalio device in use by another Person?");
					}
				} else {
					LOG.d(TAG, "No UART device!");
					bleError("Lanlalio Device doesn't offer UART Service!");
				}
				// Reached for any device named "Lanlalio", UART or not, so the scan ends after the
				// first matching name.
				mScanner.stop();
			}
		};
		UUID[] uuids = { UUID.fromString(UUID_SERVICE) };
		// A scan still running for an earlier call ends before this one starts.
		if (mScanner != null) {
			mScanner.stop();
		}
		mScanner = new BleDevicesScanner(BleUtils.getBluetoothAdapter(this.cordova.getActivity()), uuids, leScanCallback);
		mScanner.start();
		return true;
	}

	// ### TIMEOUT START
	private void bleCacncelErrorTimeout() {
		synchronized (BluetoothLowEnergy.class) {
			if (errTT != null) {
				errTT.cancel();
				errTT = null;
				errTimer.cancel();
			}
		}
	}

	private TimerTask errTT = null;
	private Timer errTimer = null;

	/**
	 * Arms a one-shot timeout after cancelling any pending one. When it fires, it stops a running
	 * scan, disconnects and sends the error. Each call starts a new Timer thread, which ends when
	 * the timeout fires or is cancelled.
	 */
	private void bleErrorTimeout(final String error, final int ms) {
		Log.d(TAG, "START ERROR TIMEOUT " + ms);
		bleCacncelErrorTimeout();
		final Timer timer = new Timer();
		errTT = new TimerTask() {
			@Override
			public void run() {
				if (mScanner != null) {
					mScanner.stop();
				}
				mBleManager.disconnect();
				callbackContext.error(error);
				Log.d(TAG, "TIMEOUT " + ms + " " + error);
				PluginResult result = new PluginResult(PluginResult.Status.ERROR, error);
				result.setKeepCallback(false);
				callbackContext.sendPluginResult(result);
				synchronized (BluetoothLowEnergy.class) {
					cancel();
					timer.cancel();
					errTT = null;
				}
			}
		};
		errTimer = timer;
		timer.schedule(errTT, ms);
	}

	/**
	 * The pending timeout is cancelled first so it cannot report a second error after this one.
	 */
	private void bleError(final String error) {
		bleCacncelErrorTimeout();
		callbackContext.error(error);
		Log.d(TAG, "Error:" + error);
		PluginResult result = new PluginResult(PluginResult.Status.ERROR, error);
		result.setKeepCallback(false);
		callbackContext.sendPluginResult(result);
	}

	protected interface SendDataCompletionHandler {
		void sendDataResponse(String response);
	}

	/**
	 * Parsed scan data of one device. The names are cached on first use and never refreshed.
	 */
	private class BluetoothDeviceData {
		BluetoothDevice device;
		public int rssi;
		public int type;
		byte[] scanRecord;
		int txPower;
		ArrayList<UUID> uuids;

		private String advertisedName;
		private String cachedName;
		private String cachedNiceName;

		static final int kType_Unknown = 0;
		static final int kType_Uart = 1;
		static final int kType_Beacon = 2;
		static final int kType_UriBeacon = 3;

		String getName() {
			// Cache it for performance --> parsing device name is very slow
			if (cachedName == null) {
				cachedName = device.getName();

				if (cachedName == null) {
					cachedName = advertisedName;
				}
			}

			return cachedName;
		}

		String getNiceName() {
			// Cache it for performance --> parsing device name is very slow
			if (cachedNiceName == null) {
				cachedNiceName = getName();

				// Use address as a fallback if is not available the name
				if (cachedNiceName == null) {
					cachedNiceName = device.getAddress();
				}
			}

			return cachedNiceName;
		}
	}

	/**
	 * Classifies the record. Only the generic branch can set kType_Uart; records taken as iBeacon
	 * or UriBeacon never count as UART.
	 */
	private void decodeScanRecords(BluetoothDeviceData deviceData) {
		final byte[] scanRecord = deviceData.scanRecord;
		ArrayList<UUID> uuids = new ArrayList<>();

		byte[] advertisedData = Arrays.copyOf(scanRecord, scanRecord.length);
		int offset = 0;
		deviceData.type = BluetoothDeviceData.kType_Unknown;

		// Check if is an iBeacon ( 0x02, 0x0x15 after the manufacturer specific company identifier (bytes 5-6) )
		boolean isBeacon = advertisedData.length >= 30 && advertisedData[0] == 0x02 && advertisedData[1] == 0x01 && advertisedData[3] == (byte) 0x1A && advertisedData[4] == (byte) 0xFF && advertisedData[7] == 0x02 && advertisedData[8] == 0x15;
		// The tx power is read at index 9, hence the minimum length of 10.
		boolean isUriBeacon = advertisedData.length >= 10 && Arrays.equals(Arrays.copyOf(scanRecord, 4), new byte[] { 0x03, 0x03, (byte) 0xD8, (byte) 0xFE }) && advertisedData[5] == 0x16 && advertisedData[6] == (byte) 0xD8 && advertisedData[7] == (byte) 0xFE;

		if (isBeacon) {
			deviceData.type = BluetoothDeviceData.kType_Beacon;

			// Read uuid
			offset = 9;
			UUID uuid = BleUtils.getUuidFromByteArrayBigEndian(Arrays.copyOfRange(scanRecord, offset, offset + 16));
			uuids.add(uuid);
			offset += 16;

			// Skip major minor
			offset += 2 * 2; // major, minor

			// Read txpower
			final int txPower = advertisedData[offset++];
			deviceData.txPower = txPower;
		} else if (isUriBeacon) {
			deviceData.type = BluetoothDeviceData.kType_UriBeacon;

			// Read txpower
			final int txPower = advertisedData[9];
			deviceData.txPower = txPower;
		} else {
			// Read standard advertising packet
			while (offset < advertisedData.length - 2) {
				// Length
				int len = advertisedData[offset++] & 0xFF;
				if (len == 0)
					break;

				// Type
				int type = advertisedData[offset++];
				if (type == 0)
					break;

				// Stop if the field data does not fit in the record
				if (len - 1 > advertisedData.length - offset)
					break;

				switch (type) {
					case 0x02: // Partial list of 16-bit UUIDs
					case 0x03: // Complete list of 16-bit UUIDs
						// 16-bit UUIDs are little-endian; e.g. 0x0F 0x18 gives 0x180F, i.e.
						// 0000180f-0000-1000-8000-00805f9b34fb. After the pairs, len is normally
						// 1, so the final skip adds 0.
						while (len > 2) {
							int uuid16 = advertisedData[offset++] & 0xFF;
							uuid16 |= ((advertisedData[offset++] & 0xFF) << 8);
							len -= 2;
							uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16)));
						}
						offset += (len - 1);
						break;
					case 0x06:// Partial list of 128-bit UUIDs
					case 0x07:// Complete list of 128-bit UUIDs
								// Loop through the advertised 128-bit UUID's.
						while (len > 16) {
							try {
								// Wrap the advertised bits and order them.
								UUID uuid = BleUtils.getUuidFromByteArraLittleEndian(Arrays.copyOfRange(advertisedData, offset, offset + 16));
								uuids.add(uuid);

							} catch (IndexOutOfBoundsException e) {
								LOG.e("Lanlalio BLE", "BlueToothDeviceFilter.parseUUID: " + e.toString());
							} finally {
								// Move the offset to read the next uuid.
								offset += 16;
								len -= 16;
							}
						}
						offset += (len - 1);
						break;

					case 0x09:
						byte[] nameBytes = new byte[len - 1];
						for (int i = 0; i < len - 1; i++) {
							nameBytes[i] = advertisedData[offset++];
						}

						String name = null;
						try {
							name = new String(nameBytes, "utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

						deviceData.advertisedName = name;
						break;

					case 0x0A: // TX Power
						if (len > 1) {
							// Signed byte, so the power can be negative.
							final int txPower = advertisedData[offset];
							deviceData.txPower = txPower;
						}
						offset += (len - 1);
						break;
					default:
						offset += (len - 1);
						break;
				}
			}

			// Check if Uart is contained in the uuids
			boolean isUart = false;
			// Compared as lowercase strings, case-insensitively, against the UART service UUID.
			for (UUID uuid : uuids) {
				if (uuid.toString().equalsIgnoreCase(UUID_SERVICE)) {
					isUart = true;
					break;
				}
			}
			if (isUart) {
				deviceData.type = BluetoothDeviceData.kType_Uart;
			}
		}
		deviceData.uuids = uuids;
	}

	// ## UTILITY METHODS ###
	private String bytesToText(byte[] bytes, boolean simpleChars) {
		Charset charset = Charset.forName("UTF-8"); // NOTE: We could ask the peripheral for the used charset
		String text = new String(bytes, charset);
		if (simpleChars) {
			return text.replaceAll("(\\r\\n|\\r)", "\n");
		} else {
			return text;
		}
	}

	class UartDataChunk {
		static final int TRANSFERMODE_TX = 0;
		static final int TRANSFERMODE_RX = 1;

		private long mTimestamp;
		private int mMode;
		private byte[] mData;

		UartDataChunk(long timestamp, int mode, byte[] data) {
			this.mTimestamp = timestamp;
			this.mMode = mode;
			this.mData = data;
		}

		long getTimestamp() {
			return mTimestamp;
		}

		public int getMode() {
			return mMode;
		}

		public byte[] getData() {
			return mData;
		}
	}

	private volatile ArrayList<UartDataChunk> mDataBuffer;
	/**
	 * 20 bytes is the payload of a default 23-byte ATT MTU minus 3 bytes of header.
	 */
	public static final int kTxMaxCharacters = 20;
}
