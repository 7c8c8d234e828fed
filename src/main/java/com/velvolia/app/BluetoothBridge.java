/*
 * Bridges page JavaScript in a WebView to Android Bluetooth so a web page can list, pick, connect
 * to and print on a device. getPolyfillScript supplies a script that replaces navigator.bluetooth
 * with objects whose connect and write calls reach this class's JavascriptInterface methods. The
 * native side answers through window callback functions run with evaluateJavascript. A connection
 * is tried over GATT first and falls back to an RFCOMM socket, and the live link and its address
 * sit in static fields shared by every instance. Sends connect on demand, then write either in
 * 20-byte BLE chunks or as one socket write.
 */
package com.velvolia.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Methods marked JavascriptInterface are exposed to page script by the WebView once registered.
 * Blocking work moves to new threads, and results go back to the page on the UI thread.
 */
public class BluetoothBridge {
    /**
     * Request code sent with the runtime permission request. The grant result goes to the
     * activity, not to this class, so callers just fail and the page must call again.
     */
    private static final int BT_PERMISSION_CODE = 2001;
    /**
     * Service record UUID used by both the secure and the insecure RFCOMM socket attempts in
     * connectClassicPersistent.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); 

    /**
     * activity supplies the context for dialogs, toasts, the discovery receiver and permission
     * requests; webView receives every script result.
     */
    private final AppCompatActivity activity;
    private final WebView webView;
    
    /**
     * Static, so the live link is shared across all bridge instances. Each new connection starts
     * with disconnectActive clearing both activeGatt and activeSocket.
     */
    private static BluetoothGatt activeGatt = null;
    private static BluetoothSocket activeSocket = null;
    /**
     * Address of the link held in activeGatt or activeSocket, or null for none. sendDataPersistent
     * compares it case-insensitively to decide whether to reconnect.
     */
    private static String connectedAddress = null;

    public BluetoothBridge(AppCompatActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @SuppressLint("MissingPermission")
    @JavascriptInterface
    public String isBluetoothAvailable() {
        // Returned as the string "true" or "false"; a device with no adapter reports false.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return String.valueOf(adapter != null && adapter.isEnabled());
    }

    @SuppressLint("MissingPermission")
    @JavascriptInterface
    public String listDevices() {
        // Returns an empty JSON array when permissions are missing (after starting the request) or
        // when the adapter is absent or off, so the page's JSON.parse still succeeds.
        if (!checkBluetoothPermission()) return "[]";
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) return "[]";

        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        StringBuilder json = new StringBuilder("[");
        boolean first = true;
        for (BluetoothDevice device : pairedDevices) {
            if (!first) json.append(",");
            first = false;
            String name = device.getName();
            String address = device.getAddress();
            // The id is the address in Base64; parseAddress turns it back into the address when
            // the page passes it in.
            String id = toBase64Id(address);
            // escapeJson escapes single quotes for JavaScript literals, but this text is read with
            // JSON.parse, where \' is not a legal escape, so that escape is undone here. The
            // address and id are appended without escaping.
            json.append("{\"name\":\"").append(escapeJson(name != null ? name : "Unknown").replace("\\'", "'"))
                .append("\",\"address\":\"").append(address)
                .append("\",\"id\":\"").append(id)
                .append("\"}");
        }
        json.append("]");
        return json.toString();
    }

    @SuppressLint("MissingPermission")
    @JavascriptInterface
    public void requestDevice(String options) {
        // Runs on the UI thread because it builds and shows a dialog. The JavaScript call returns
        // at once, and the outcome arrives later through resolveJsRequest or rejectJsRequest.
        activity.runOnUiThread(() -> {
            if (!checkBluetoothPermission()) {
                rejectJsRequest("Permission denied");
                return;
            }
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                showToast("Bluetooth tidak aktif. Silakan nyalakan Bluetooth HP.");
                rejectJsRequest("Bluetooth is turned off");
                return;
            }

            // devicesList and namesList are parallel: dialog row i is device i, which the click
            // handler relies on, so every append adds to both lists together.
            List<BluetoothDevice> devicesList = new ArrayList<>();
            List<String> namesList = new ArrayList<>();

            // Populate with bonded devices first
            Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
            if (pairedDevices != null) {
                for (BluetoothDevice device : pairedDevices) {
                    String name = device.getName();
                    // Bonded devices without a name are left out, and the contains check skips a
                    // device that is already listed.
                    if (name != null && !name.isEmpty() && !devicesList.contains(device)) {
                        namesList.add(name);
                        devicesList.add(device);
                    }
                }
            }

            // The adapter wraps namesList itself, so appends from the scan callbacks appear once
            // notifyDataSetChanged is called.
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, namesList);

            // The title host falls back to "Web App" when the WebView has no URL, the URL has no
            // host, or parsing throws.
            String host = "Web App";
            try {
                if (webView != null && webView.getUrl() != null) {
                    Uri uri = Uri.parse(webView.getUrl());
                    if (uri.getHost() != null) host = uri.getHost();
                }
            } catch (Exception e) { }

            AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(host + " ingin menyandingkan dengan:")
                .setAdapter(arrayAdapter, (d, which) -> {
                    // The bounds check protects the parallel list lookup. A device with no name
                    // resolves with the fixed name given here.
                    if (which >= 0 && which < devicesList.size()) {
                        BluetoothDevice device = devicesList.get(which);
                        String name = device.getName();
                        resolveJsRequest(name != null ? name : "RPP02", device.getAddress());
                    }
                })
                .setNegativeButton("Batal", (d, which) -> {
                    rejectJsRequest("User cancelled device selection");
                })
                .setOnCancelListener(d -> {
                    rejectJsRequest("User cancelled device selection");
                })
                .create();

            dialog.show();

            // While the dialog is open, discovery runs two ways at once: an LE scan, and classic
            // discovery with an ACTION_FOUND receiver. Both append only named devices that are not
            // yet listed.
            BluetoothLeScanner bluetoothLeScanner = adapter.getBluetoothLeScanner();

            ScanCallback leScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    if (result == null || result.getDevice() == null) return;
                    BluetoothDevice device = result.getDevice();
                    String name = device.getName();
                    // When the device has no cached name, the name advertised in the scan record
                    // is used. If neither exists, the result is ignored.
                    if (name == null || name.isEmpty()) {
                        if (result.getScanRecord() != null) {
                            name = result.getScanRecord().getDeviceName();
                        }
                    }

                    if (name != null && !name.isEmpty() && !devicesList.contains(device)) {
                        devicesList.add(device);
                        namesList.add(name);
                        arrayAdapter.notifyDataSetChanged();
                    }
                }
            };

            BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (device != null) {
                            String name = device.getName();
                            if (name != null && !name.isEmpty() && !devicesList.contains(device)) {
                                devicesList.add(device);
                                namesList.add(name);
                                arrayAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            };

            // A failure to start scanning or discovery is only logged; the dialog stays usable
            // with the bonded devices already listed.
            try {
                if (bluetoothLeScanner != null) {
                    bluetoothLeScanner.startScan(leScanCallback);
                }
                IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                activity.registerReceiver(discoveryReceiver, filter);
                adapter.startDiscovery();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // An item click, the cancel button and a back-press cancel all end in dismissal, so
            // this one listener stops the LE scan, unregisters the receiver and cancels discovery
            // in every case. Each step swallows its own exception so a failing step does not skip
            // the others.
            dialog.setOnDismissListener(d -> {
                if (bluetoothLeScanner != null) {
                    try { bluetoothLeScanner.stopScan(leScanCallback); } catch (Exception e) {}
                }
                try {
                    activity.unregisterReceiver(discoveryReceiver);
                } catch (Exception e) {}
                try {
                    if (adapter.isDiscovering()) adapter.cancelDiscovery();
                } catch (Exception e) {}
            });
        });
    }

    @JavascriptInterface
    public void connectDevice(String compositeId, String callbackId) {
        // The classic fallback blocks in socket.connect, so connecting runs off the calling
        // thread. The result goes to the page's connect callback, keyed by callbackId.
        new Thread(() -> {
            // compositeId may be either the Base64 id or a raw address; parseAddress yields the
            // address in both cases.
            String address = parseAddress(compositeId);
            connectPersistent(address, 
                () -> notifyConnectCallback(callbackId, true, null),
                (err) -> notifyConnectCallback(callbackId, false, err)
            );
        }).start();
    }

    @JavascriptInterface
    public void disconnectDevice(String compositeId) {
        // Runs disconnectActive on a new thread. It waits for the instance lock held by any
        // connect or send in progress, then closes whatever link is held.
        new Thread(this::disconnectActive).start();
    }

    @JavascriptInterface
    public void printRawAsync(String compositeId, String base64Data, String callbackId) {
        new Thread(() -> {
            try {
                // A missing permission starts the system request and fails this write at once; the
                // page has to retry after the grant.
                if (!checkBluetoothPermission()) {
                    notifyWriteCallback(callbackId, false, "Bluetooth permission missing");
                    return;
                }
                String address = parseAddress(compositeId);
                // A malformed Base64 string throws here; the exception is caught below and
                // reported to the page as a failed write.
                byte[] data = Base64.decode(base64Data, Base64.DEFAULT);
                // sendDataPersistent connects first if needed. Success fires after the socket
                // write, or after the last BLE chunk is written.
                sendDataPersistent(address, data, 
                    () -> notifyWriteCallback(callbackId, true, null),
                    (err) -> notifyWriteCallback(callbackId, false, err)
                );
            } catch (Exception e) {
                notifyWriteCallback(callbackId, false, e.getMessage());
            }
        }).start();
    }

    @JavascriptInterface
    public void printText(String compositeId, String text) {
        // Same path as printRawAsync, but the text is sent as UTF-8 bytes and the outcome appears
        // only as a toast, with no callback to the page.
        new Thread(() -> {
            try {
                if (!checkBluetoothPermission()) return;
                String address = parseAddress(compositeId);
                byte[] data = text.getBytes("UTF-8");
                sendDataPersistent(address, data, 
                    () -> showToast("Print berhasil"),
                    (err) -> showToast("Print gagal: " + err)
                );
            } catch (Exception e) {
                showToast("Print gagal: " + e.getMessage());
            }
        }).start();
    }

    @JavascriptInterface
    public void printRaw(String compositeId, String base64Data) {
        new Thread(() -> {
            try {
                if (!checkBluetoothPermission()) return;
                String address = parseAddress(compositeId);
                // Decoded as in printRawAsync; every failure, including bad Base64, ends in a
                // toast.
                byte[] data = Base64.decode(base64Data, Base64.DEFAULT);
                sendDataPersistent(address, data, 
                    () -> showToast("Print berhasil"),
                    (err) -> showToast("Print gagal: " + err)
                );
            } catch (Exception e) {
                showToast("Print gagal: " + e.getMessage());
            }
        }).start();
    }

    @JavascriptInterface
    public String getPairedDevices() { return listDevices(); }

    @JavascriptInterface
    public String getConnectedDevice() {
        // Gives the empty string rather than null when no link is held.
        return connectedAddress != null ? connectedAddress : "";
    }

    @JavascriptInterface
    public boolean isConnected() {
        // A held GATT counts as connected without asking the stack. It is cleared only by
        // disconnectActive or by the disconnect callback in connectPersistent.
        return activeGatt != null || (activeSocket != null && activeSocket.isConnected());
    }

    /**
     * Delegates to printRaw, so deviceId may be either an id or an address.
     */
    @JavascriptInterface
    public void print(String deviceId, String base64Data) { printRaw(deviceId, base64Data); }

    @JavascriptInterface
    public void printCurrent(String base64Data) {
        // connectedAddress is a raw address containing colons, which parseAddress passes through
        // unchanged.
        if (connectedAddress != null && !connectedAddress.isEmpty()) {
            printRaw(connectedAddress, base64Data);
        } else {
            showToast("Printer belum terhubung");
        }
    }

    @JavascriptInterface
    public void printTextCurrent(String text) {
        if (connectedAddress != null && !connectedAddress.isEmpty()) {
            printText(connectedAddress, text);
        } else {
            showToast("Printer belum terhubung");
        }
    }

    // ==========================================
    // PERSISTENT CONNECTION CORE
    // ==========================================
    @SuppressLint("MissingPermission")
    private synchronized void connectPersistent(String address, Runnable onSuccess, ErrorCallback onError) {
        // Tries GATT first and falls back to a classic RFCOMM socket when GATT drops early or does
        // not settle within 3500 ms. If the same address (ignoring case) already has a GATT or a
        // connected socket, it reports success without connecting again.
        if (address != null && address.equalsIgnoreCase(connectedAddress)) {
            if (activeGatt != null) {
                onSuccess.run();
                return;
            }
            if (activeSocket != null && activeSocket.isConnected()) {
                onSuccess.run();
                return;
            }
        }

        // Any other link, or a dead one to this address, is torn down first, since the static
        // fields hold only one link.
        disconnectActive();

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            onError.onError("Bluetooth tidak tersedia");
            return;
        }

        BluetoothDevice device;
        // getRemoteDevice rejects a malformed address; for example, the empty string that
        // parseAddress returns for an empty id is reported as invalid.
        try {
            device = adapter.getRemoteDevice(address);
        } catch (Exception e) {
            onError.onError("Alamat Bluetooth tidak valid: " + address);
            return;
        }

        // finished and pending are one-element arrays so the timeout and the GATT callbacks can
        // change them. finished marks the attempt settled: the first of timeout, early disconnect
        // or service discovery to set it acts, and the others then do nothing.
        Handler handler = new Handler(Looper.getMainLooper());
        boolean[] finished = {false};
        BluetoothGatt[] pending = {null};

        // Timeout: if nothing has settled after 3500 ms, the pending GATT is closed and the socket
        // attempt starts on a new thread, so socket.connect does not block the main looper running
        // this.
        handler.postDelayed(() -> {
            if (!finished[0]) {
                finished[0] = true;
                if (pending[0] != null) pending[0].close();
                new Thread(() -> connectClassicPersistent(device, address, onSuccess, onError)).start();
            }
        }, 3500);

        // With autoConnect false, the stack makes one direct attempt. pending holds the result so
        // the timeout can close it.
        pending[0] = device.connectGatt(activity, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Connecting alone is not success; the services must be discovered and contain
                    // a writable characteristic.
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // An unsettled disconnect means GATT failed before the timeout, so the timer
                    // is cancelled and the socket attempt runs on this callback thread.
                    if (!finished[0]) {
                        finished[0] = true;
                        handler.removeCallbacksAndMessages(null);
                        try { gatt.close(); } catch (Exception ignored) {}
                        connectClassicPersistent(device, address, onSuccess, onError);
                    } else if (gatt == activeGatt) {
                        connectedAddress = null;
                        activeGatt = null;
                    }
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // a GATT with nothing to write to is left to the timeout, which takes the socket
                if (status == BluetoothGatt.GATT_SUCCESS && findWritableCharacteristic(gatt) != null) {
                    if (!finished[0]) {
                        finished[0] = true;
                        handler.removeCallbacksAndMessages(null);
                        // This GATT becomes the shared link; sendDataPersistent looks up the
                        // writable characteristic again on each send.
                        activeGatt = gatt;
                        connectedAddress = address;
                        showToast("Printer Terhubung (Lampu Biru Aktif)");
                        onSuccess.run();
                    }
                }
            }
        });
    }

    /**
     * Classic fallback with three tries, each one only after the previous throws: a secure RFCOMM
     * socket, then an insecure one, then createRfcommSocket on channel 1, looked up by reflection.
     * connect blocks, so this must not run on the main thread.
     */
    @SuppressLint("MissingPermission")
    private void connectClassicPersistent(BluetoothDevice device, String address, Runnable onSuccess, ErrorCallback onError) {
        BluetoothSocket socket = null;
        // lastException keeps the most recent failure, so the reported error comes from the last
        // attempt made.
        Exception lastException = null;

        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
        } catch (Exception e1) {
            lastException = e1;
            // Each failed socket is closed before the next attempt creates a new one.
            try { if (socket != null) socket.close(); } catch (Exception ignored) {}
            try {
                socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
            } catch (Exception e2) {
                lastException = e2;
                try { if (socket != null) socket.close(); } catch (Exception ignored) {}
                try {
                    java.lang.reflect.Method m = device.getClass().getMethod("createRfcommSocket", int.class);
                    socket = (BluetoothSocket) m.invoke(device, 1);
                    if (socket != null) {
                        socket.connect();
                    }
                } catch (Exception e3) {
                    lastException = e3;
                }
            }
        }

        // Success is judged by isConnected. On failure, lastException is rethrown, or a generic
        // message is used when none was recorded.
        try {
            if (socket != null && socket.isConnected()) {
                activeSocket = socket;
                connectedAddress = address;
                showToast("Printer Terhubung (Lampu Biru Aktif)");
                onSuccess.run();
            } else {
                throw lastException != null ? lastException : new Exception("Gagal terhubung ke socket printer");
            }
        } catch (Exception e) {
            try { if (socket != null) socket.close(); } catch (Exception ignored) {}
            // Clears any shared link state before the error is reported.
            disconnectActive();
            onError.onError("Gagal koneksi Bluetooth: " + e.getMessage());
        }
    }

    /**
     * Sends to the given address, connecting first when no link is held or the link belongs to
     * another address. The connect success callback calls this method again, which then finds the
     * address matching. Synchronized with connectPersistent and disconnectActive, so one
     * instance's state checks and link changes do not interleave.
     */
    @SuppressLint("MissingPermission")
    private synchronized void sendDataPersistent(String address, byte[] data, Runnable onSuccess, ErrorCallback onError) {
        if (connectedAddress == null || !connectedAddress.equalsIgnoreCase(address)) {
            connectPersistent(address, 
                () -> sendDataPersistent(address, data, onSuccess, onError),
                onError
            );
            return;
        }

        boolean sentSuccessfully = false;
        // BLE path: chunks are written asynchronously, so this flag only means writing was
        // scheduled. onSuccess or onError fires later from writeBleChunks.
        if (activeGatt != null) {
            BluetoothGattCharacteristic writeChar = findWritableCharacteristic(activeGatt);
            if (writeChar != null) {
                writeBleChunks(activeGatt, writeChar, data, onSuccess, onError);
                sentSuccessfully = true;
            }
        }

        // Socket path: a write failure drops the link, and the code below connects and sends
        // again.
        if (!sentSuccessfully) {
            if (activeSocket != null && activeSocket.isConnected()) {
                try {
                    OutputStream out = activeSocket.getOutputStream();
                    out.write(data);
                    out.flush();
                    onSuccess.run();
                    sentSuccessfully = true;
                } catch (Exception e) {
                    disconnectActive();
                }
            }
        }

        // Reached when no write could be made; connectPersistent runs again with a resend as its
        // success callback.
        if (!sentSuccessfully) {
            connectPersistent(address, 
                () -> sendDataPersistent(address, data, onSuccess, onError),
                onError
            );
        }
    }

    /**
     * Clears connectedAddress before closing, so later sends reconnect. Close errors are ignored,
     * and both fields end up null either way.
     */
    private synchronized void disconnectActive() {
        connectedAddress = null;
        if (activeGatt != null) {
            try {
                activeGatt.disconnect();
                activeGatt.close();
            } catch (Exception ignored) {}
            activeGatt = null;
        }
        if (activeSocket != null) {
            try {
                activeSocket.close();
            } catch (Exception ignored) {}
            activeSocket = null;
        }
    }

    /**
     * Returns the first characteristic, in service order and then characteristic order, that
     * allows writes with or without a response. Returns null when services are undiscovered or
     * none is writable.
     */
    private BluetoothGattCharacteristic findWritableCharacteristic(BluetoothGatt gatt) {
        if (gatt == null || gatt.getServices() == null) return null;
        for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic charact : service.getCharacteristics()) {
                int props = charact.getProperties();
                if ((props & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 ||
                    (props & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                    return charact;
                }
            }
        }
        return null;
    }

    /**
     * Writes the data in 20-byte chunks on the main looper, one chunk per run and 15 ms between
     * runs. For example, 45 bytes go out as 20, 20 and 5, and the fourth run, about 45 ms after
     * the first, finds offset 45 and calls onComplete. Empty data completes on the first run.
     */
    private void writeBleChunks(BluetoothGatt gatt, BluetoothGattCharacteristic charact, byte[] data, Runnable onComplete, ErrorCallback onError) {
        int chunkSize = 20; // MTU limit for pure standard BLE
        int totalBytes = data.length;
        int[] offset = {0};
        Handler handler = new Handler(Looper.getMainLooper());

        Runnable writeTask = new Runnable() {
            @Override
            public void run() {
                if (offset[0] >= totalBytes) {
                    onComplete.run();
                    return;
                }
                // The last chunk is shorter when the length is not a multiple of 20.
                int sizeToSend = Math.min(chunkSize, totalBytes - offset[0]);
                byte[] chunk = new byte[sizeToSend];
                System.arraycopy(data, offset[0], chunk, 0, sizeToSend);

                // writeCharacteristic uses the characteristic's own write type; a false return
                // means the write was not queued.
                charact.setValue(chunk);
                if (gatt.writeCharacteristic(charact)) {
                    offset[0] += sizeToSend;
                } else if (gatt != activeGatt) {
                    onError.onError("Printer terputus");
                    return;
                } // else the printer has yet to take the last chunk: this one goes again next time
                
                handler.postDelayed(this, 15); // 15ms delay between packets
            }
        };
        handler.post(writeTask);
    }

    /**
     * Carries a readable failure message on to the JavaScript callbacks or to toasts.
     */
    private interface ErrorCallback {
        void onError(String msg);
    }

    /**
     * Settles the page's pending requestDevice promise with a device object; the guard skips the
     * call when no resolver was set. Runs on the UI thread because WebView calls must be made
     * there.
     */
    private void resolveJsRequest(String name, String address) {
        String id = toBase64Id(address);
        // Every value is escaped because the JSON text is pasted into the script source as an
        // object literal, not parsed.
        String json = "{\"name\":\"" + escapeJson(name) +
                "\",\"address\":\"" + escapeJson(address) +
                "\",\"id\":\"" + escapeJson(id) + "\"}";
        activity.runOnUiThread(() ->
            webView.evaluateJavascript("if(window.__velvolia_bt_resolve) window.__velvolia_bt_resolve(" + json + ");", null)
        );
    }

    private void rejectJsRequest(String error) {
        // The message sits inside single quotes, which escapeJson escapes, so a message containing
        // an apostrophe stays one string literal.
        activity.runOnUiThread(() ->
            webView.evaluateJavascript("if(window.__velvolia_bt_reject) window.__velvolia_bt_reject('" + escapeJson(error) + "');", null)
        );
    }

    /**
     * callbackId is sent as a quoted string. The script's callback table has numeric keys, but
     * property lookup converts both to strings, so '3' finds entry 3. success prints as true or
     * false, and a null error becomes the literal null.
     */
    private void notifyConnectCallback(String callbackId, boolean success, String errorMsg) {
        activity.runOnUiThread(() -> {
            String errStr = errorMsg != null ? "'" + escapeJson(errorMsg) + "'" : "null";
            webView.evaluateJavascript("if(window.__velvolia_bt_connect_callback) window.__velvolia_bt_connect_callback('" + escapeJson(callbackId) + "'," + success + "," + errStr + ");", null);
        });
    }

    /**
     * Same shape as notifyConnectCallback, but for the write callback behind the writeValue
     * promises.
     */
    private void notifyWriteCallback(String callbackId, boolean success, String errorMsg) {
        activity.runOnUiThread(() -> {
            String errStr = errorMsg != null ? "'" + escapeJson(errorMsg) + "'" : "null";
            webView.evaluateJavascript("if(window.__velvolia_bt_write_callback) window.__velvolia_bt_write_callback('" + escapeJson(callbackId) + "'," + success + "," + errStr + ");", null);
        });
    }

    /**
     * Encodes the address as Base64 without line breaks so it serves as an opaque id. Any
     * exception, such as one from a null address, falls back to the address itself.
     */
    private String toBase64Id(String address) {
        try {
            return Base64.encodeToString(address.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            return address;
        }
    }

    /**
     * Accepts either form the page may hold. A string with a colon is an address and is returned
     * as is; otherwise it is Base64-decoded and the result used if it contains a colon. Anything
     * else, including text that fails to decode, is returned unchanged, and null or empty gives
     * the empty string.
     */
    private String parseAddress(String idOrAddress) {
        if (idOrAddress == null || idOrAddress.isEmpty()) return "";
        if (idOrAddress.contains(":")) return idOrAddress; 
        try {
            byte[] data = Base64.decode(idOrAddress, Base64.NO_WRAP);
            String decoded = new String(data, "UTF-8");
            if (decoded.contains(":")) return decoded;
        } catch (Exception ignored) {}
        return idOrAddress;
    }

    /**
     * Returns true only when every needed permission is held: connect and scan on S and later,
     * fine location before that. When any is missing, it requests those and returns false without
     * waiting for the answer.
     */
    private boolean checkBluetoothPermission() {
        List<String> needed = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                needed.add(Manifest.permission.BLUETOOTH_CONNECT);
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
                needed.add(Manifest.permission.BLUETOOTH_SCAN);
        } else {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                needed.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (!needed.isEmpty()) {
            ActivityCompat.requestPermissions(activity, needed.toArray(new String[0]), BT_PERMISSION_CODE);
            return false;
        }
        return true;
    }

    /**
     * Posts to the UI thread because it is called from worker threads and Bluetooth callback
     * threads.
     */
    private void showToast(String msg) {
        activity.runOnUiThread(() -> Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show());
    }

    /**
     * Escapes text for a JavaScript string literal in single or double quotes. Backslashes go
     * first so the backslashes added later are not doubled; for example, a"b becomes a\"b. U+2028
     * and U+2029 are escaped because they can end a line in JavaScript source.
     */
    private String escapeJson(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

    /**
     * Returns a self-invoking script that installs a navigator.bluetooth replacement backed by
     * this bridge. It is plain text and does nothing until evaluated in the page.
     */
    public static String getPolyfillScript() {
        // The __velvolia flag makes a second run return early. requestDevice stores a single
        // global resolve and reject pair, so a newer request replaces the handlers of an older
        // unsettled one. connect and the write calls register a promise under an incrementing id,
        // passed as a string to connectDevice or printRawAsync, and the window callbacks settle
        // and delete that entry. Every write variant sends its bytes as Base64 through
        // printRawAsync, and getCharacteristic returns a writable stub for any UUID.
        return "(function() {"
            + "  if (window.navigator && window.navigator.bluetooth && window.navigator.bluetooth.__velvolia) return;"
            + ""
            + "  var _callbacks = {};"
            + "  var _callbackId = 0;"
            + ""
            + "  window.__velvolia_bt_write_callback = function(id, success, error) {"
            + "    if (_callbacks[id]) {"
            + "      if (success) _callbacks[id].resolve();"
            + "      else _callbacks[id].reject(new Error(error || 'Write failed'));"
            + "      delete _callbacks[id];"
            + "    }"
            + "  };"
            + ""
            + "  window.__velvolia_bt_connect_callback = function(id, success, error) {"
            + "    if (_callbacks[id]) {"
            + "      if (success) _callbacks[id].resolve();"
            + "      else _callbacks[id].reject(new Error(error || 'Connect failed'));"
            + "      delete _callbacks[id];"
            + "    }"
            + "  };"
            + ""
            + "  function base64FromBuffer(buffer) {"
            + "    var bytes;"
            + "    if (buffer instanceof ArrayBuffer) bytes = new Uint8Array(buffer);"
            + "    else if (ArrayBuffer.isView(buffer)) bytes = new Uint8Array(buffer.buffer, buffer.byteOffset, buffer.byteLength);"
            + "    else bytes = new Uint8Array(buffer);"
            + "    var binary = '';"
            + "    for (var i = 0; i < bytes.byteLength; i++) binary += String.fromCharCode(bytes[i]);"
            + "    return btoa(binary);"
            + "  }"
            + ""
            + "  function createCharacteristic(deviceAddress, uuid) {"
            + "    return {"
            + "      uuid: uuid || '00002af1-0000-1000-8000-00805f9b34fb',"
            + "      properties: { write: true, writeWithoutResponse: true },"
            + "      writeValue: function(val) { return this.writeValueWithResponse(val); },"
            + "      writeValueWithResponse: function(val) {"
            + "        return new Promise(function(resolve, reject) {"
            + "          var id = ++_callbackId;"
            + "          _callbacks[id] = { resolve: resolve, reject: reject };"
            + "          var b64 = base64FromBuffer(val);"
            + "          if (window.VelvoLia && window.VelvoLia.printRawAsync) {"
            + "            window.VelvoLia.printRawAsync(deviceAddress, b64, id.toString());"
            + "          } else {"
            + "            reject(new Error('VelvoLia bridge not available'));"
            + "          }"
            + "        });"
            + "      },"
            + "      writeValueWithoutResponse: function(val) { return this.writeValueWithResponse(val); },"
            + "      startNotifications: function() { return Promise.resolve(this); },"
            + "      stopNotifications: function() { return Promise.resolve(this); },"
            + "      addEventListener: function() {},"
            + "      removeEventListener: function() {}"
            + "    };"
            + "  }"
            + ""
            + "  function createService(deviceAddress, uuid) {"
            + "    var charObj = createCharacteristic(deviceAddress);"
            + "    return {"
            + "      uuid: uuid || '000018f0-0000-1000-8000-00805f9b34fb',"
            + "      isPrimary: true,"
            + "      getCharacteristic: function(u) { return Promise.resolve(createCharacteristic(deviceAddress, u)); },"
            + "      getCharacteristics: function() { return Promise.resolve([charObj]); }"
            + "    };"
            + "  }"
            + ""
            + "  function createGattServer(deviceData) {"
            + "    var addr = deviceData.address || deviceData.id;"
            + "    var serviceObj = createService(addr);"
            + "    return {"
            + "      device: null,"
            + "      connected: false,"
            + "      connect: function() {"
            + "        var self = this;"
            + "        return new Promise(function(resolve, reject) {"
            + "          var id = ++_callbackId;"
            + "          _callbacks[id] = {"
            + "            resolve: function() { self.connected = true; resolve(self); },"
            + "            reject: function(err) { self.connected = false; reject(err); }"
            + "          };"
            + "          if (window.VelvoLia && window.VelvoLia.connectDevice) {"
            + "            window.VelvoLia.connectDevice(addr, id.toString());"
            + "          } else {"
            + "            self.connected = true; resolve(self);"
            + "          }"
            + "        });"
            + "      },"
            + "      disconnect: function() {"
            + "        this.connected = false;"
            + "        if (window.VelvoLia && window.VelvoLia.disconnectDevice) {"
            + "          window.VelvoLia.disconnectDevice(addr);"
            + "        }"
            + "      },"
            + "      getPrimaryService: function(u) { return Promise.resolve(createService(addr, u)); },"
            + "      getPrimaryServices: function() { return Promise.resolve([serviceObj]); }"
            + "    };"
            + "  }"
            + ""
            + "  function createBluetoothDevice(deviceData) {"
            + "    var gattObj = createGattServer(deviceData);"
            + "    var dev = {"
            + "      id: deviceData.id || deviceData.address,"
            + "      name: deviceData.name || 'Bluetooth Printer',"
            + "      gatt: gattObj,"
            + "      addEventListener: function() {},"
            + "      removeEventListener: function() {}"
            + "    };"
            + "    gattObj.device = dev;"
            + "    return dev;"
            + "  }"
            + ""
            + "  var bluetoothPolyfill = {"
            + "    __velvolia: true,"
            + "    getAvailability: function() { return Promise.resolve(true); },"
            + "    getDevices: function() {"
            + "      return new Promise(function(resolve) {"
            + "        if (window.VelvoLia && window.VelvoLia.listDevices) {"
            + "          try {"
            + "            var list = JSON.parse(window.VelvoLia.listDevices());"
            + "            resolve(list.map(createBluetoothDevice));"
            + "          } catch(e) { resolve([]); }"
            + "        } else resolve([]);"
            + "      });"
            + "    },"
            + "    requestDevice: function(options) {"
            + "      return new Promise(function(resolve, reject) {"
            + "        window.__velvolia_bt_resolve = function(devData) {"
            + "          try { resolve(createBluetoothDevice(devData)); } catch(e) { reject(e); }"
            + "        };"
            + "        window.__velvolia_bt_reject = function(err) {"
            + "          reject(new DOMException(err || 'User cancelled', 'NotFoundError'));"
            + "        };"
            + "        if (window.VelvoLia && window.VelvoLia.requestDevice) {"
            + "          window.VelvoLia.requestDevice(JSON.stringify(options || {}));"
            + "        } else {"
            + "          reject(new DOMException('VelvoLia bridge not available', 'NotFoundError'));"
            + "        }"
            + "      });"
            + "    },"
            + "    addEventListener: function() {},"
            + "    removeEventListener: function() {}"
            + "  };"
            + ""
            + "  try {"
            + "    Object.defineProperty(navigator, 'bluetooth', {"
            + "      value: bluetoothPolyfill,"
            + "      writable: true,"
            + "      configurable: true"
            + "    });"
            + "  } catch(e) { navigator.bluetooth = bluetoothPolyfill; }"
            + "})();";
    }
}
