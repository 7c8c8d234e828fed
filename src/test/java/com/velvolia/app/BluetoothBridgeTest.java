/*
 * Robolectric tests that drive the bridge instance MainActivity registers on its WebView, against
 * a shadowed adapter with one paired printer. Most tests call bridge methods directly; one runs
 * the polyfill in Rhino to follow a page's whole print. Checks look at the last script the bridge
 * hands to the WebView, at toasts and dialogs, and at the bytes that reached the printer's socket.
 * The bridge works on its own threads, so waitFor polls while advancing the main looper. The
 * printer's side is scripted by helpers: connectGatt answers the GATT connect, and letGattTimeOut
 * leaves it unanswered until the bridge turns to the socket.
 */
package com.velvolia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BluetoothBridgeTest {
    /**
     * ID is the id that listDevices reports for ADDRESS. connectDevice accepts either form and
     * reaches the same printer, as connectsOverGattAndAtOnceWhenConnected shows.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String ID = "MDA6MTE6MjI6MzM6NDQ6NTU=";
    /**
     * These are granted in setup. When tests deny them, the bridge is expected to request exactly
     * these two, in this order.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};

    private MainActivity activity;
    private WebView webView;
    private BluetoothBridge bridge;
    private BluetoothAdapter adapter;
    private BluetoothDevice printer;

    /**
     * The bridge is taken from the WebView rather than built, so tests use the same object the
     * page would call. Setup enables the adapter and pairs only Printer A.
     */
    @Before
    public void startTheAppWithAPairedPrinter() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (BluetoothBridge) shadowOf(webView).getJavascriptInterface("VelvoLia");
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        printer = adapter.getRemoteDevice(ADDRESS);
        shadowOf(printer).setName("Printer A");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(printer)));
        bridge.disconnectDevice(ID); // the connection lives on in static fields from the last test
        // The disconnect finishes on the bridge's thread. Without this wait, a test could start
        // while the earlier connection still counts as connected.
        waitFor(() -> !bridge.isConnected());
    }

    @Test
    public void pagePrintsThroughThePolyfill() throws Exception {
        // The page runs in Rhino with the bridge bound as the global VelvoLia. Every enter must be
        // matched by the exit in the finally block.
        Context cx = Context.enter();
        try {
            cx.setLanguageVersion(Context.VERSION_ES6);
            // ES6 is needed for the Promise that the polyfill returns, and level -1 runs the
            // scripts interpreted.
            cx.setOptimizationLevel(-1);
            Scriptable page = cx.initStandardObjects();
            ScriptableObject.putProperty(page, "VelvoLia", Context.javaToJS(bridge, page));
            // This gives the page the globals the polyfill uses that plain Rhino lacks: window as
            // the global object, an empty navigator for the polyfill to fill, DOMException, and a
            // btoa over Latin-1 bytes. The log array collects each outcome.
            run(cx, page, "var window = this, navigator = {}, log = [];"
                    + "function DOMException(message, name) { this.message = message; this.name = name; }"
                    + "function btoa(s) { return String(java.util.Base64.getEncoder()"
                    + ".encodeToString(new java.lang.String(s).getBytes('ISO-8859-1'))); }");
            run(cx, page, BluetoothBridge.getPolyfillScript());

            // Pressing the negative button must reject with a NotFoundError. The rejection only
            // reaches the page once the script the bridge hands over is run there.
            run(cx, page, "navigator.bluetooth.requestDevice({}).catch(function(e) { log.push(e.name); });");
            latestChooser().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            runHandedScript(cx, page);
            assertEquals("NotFoundError", run(cx, page, "log[0]"));

            // Because the GATT connect is later left to time out, the bridge connects by socket.
            // The write must still land in the socket's output even though the page asked for a
            // service and characteristic.
            run(cx, page, "navigator.bluetooth.requestDevice({})"
                    + ".then(function(d) { return d.gatt.connect(); })"
                    + ".then(function(server) { return server.getPrimaryService('000018f0-0000-1000-8000-00805f9b34fb'); })"
                    + ".then(function(s) { return s.getCharacteristic('00002af1-0000-1000-8000-00805f9b34fb'); })"
                    + ".then(function(c) { return c.writeValue(new Uint8Array([27, 64, 65])); })"
                    + ".then(function() { log.push('printed'); }, function(e) { log.push(e.message); });");
            shadowOf(latestChooser().getListView()).performItemClick(0);
            runHandedScript(cx, page); // the pick: the page connects
            // GATT never answers here, so the socket connect has to finish before the connect
            // script is handed over.
            letGattTimeOut();
            runHandedScript(cx, page); // connected: the page writes
            runHandedScript(cx, page); // written
            assertEquals("printed", run(cx, page, "log[1]"));
            assertArrayEquals(new byte[]{27, 64, 65}, printed());
        } finally {
            Context.exit();
        }
    }

    @Test
    public void availabilityFollowsTheAdapter() {
        // Availability is returned as the strings "true" and "false" and is read from the adapter
        // on each call.
        assertEquals("true", bridge.isBluetoothAvailable());
        shadowOf(adapter).setEnabled(false);
        assertEquals("false", bridge.isBluetoothAvailable());
    }

    @Test
    public void listsPairedPrinters() {
        // The name holds double quotes and an apostrophe to test the JSON: quotes must come out
        // escaped as \" and the apostrophe is left as is. The bonded set has no fixed order, so
        // the test uses contains rather than equality.
        BluetoothDevice other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(other).setName("Printer \"B's\"");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(printer, other)));
        String json = bridge.listDevices();
        assertTrue(json, json.contains("{\"name\":\"Printer A\",\"address\":\"" + ADDRESS + "\",\"id\":\"" + ID + "\"}"));
        assertTrue(json, json.contains("{\"name\":\"Printer \\\"B's\\\"\",\"address\":\"66:77:88:99:AA:BB\",\"id\":\"NjY6Nzc6ODg6OTk6QUE6QkI=\"}"));
        assertEquals(json, bridge.getPairedDevices());
    }

    @Test
    public void listsNoDevicesWhenOffOrWithoutPermission() {
        // Both the adapter being off and missing permission give "[]". Only the missing permission
        // also makes the bridge ask the activity for both permissions.
        shadowOf(adapter).setEnabled(false);
        assertEquals("[]", bridge.listDevices());
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity.getApplication()).denyPermissions(PERMISSIONS);
        assertEquals("[]", bridge.listDevices());
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void chooserOffersPairedAndDiscoveredPrintersAndResolvesThePick() {
        // The title text is checked verbatim. Paired devices are listed first, then devices added
        // by ACTION_FOUND broadcasts.
        bridge.requestDevice("{}");
        AlertDialog chooser = latestChooser();
        assertEquals("localhost ingin menyandingkan dengan:",
                ((TextView) chooser.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        BluetoothDevice found = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(found).setName("Printer B");
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        // The broadcast receiver runs on the main looper, so the discovered printer only appears
        // in the list after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = chooser.getListView();
        assertEquals(Arrays.asList("Printer A", "Printer B"), Arrays.asList(list.getItemAtPosition(0), list.getItemAtPosition(1)));
        shadowOf(list).performItemClick(1);
        assertEquals("if(window.__velvolia_bt_resolve) window.__velvolia_bt_resolve({\"name\":\"Printer B\","
                + "\"address\":\"66:77:88:99:AA:BB\",\"id\":\"NjY6Nzc6ODg6OTk6QUE6QkI=\"});", lastScript());
    }

    @Test
    public void chooserRejectsWhenOffOrWithoutPermission() {
        // The adapter stays off for the second call, yet the rejection is 'Permission denied'. So
        // the bridge must check permission before checking whether Bluetooth is on.
        shadowOf(adapter).setEnabled(false);
        bridge.requestDevice("{}");
        assertEquals("Bluetooth tidak aktif. Silakan nyalakan Bluetooth HP.", ShadowToast.getTextOfLatestToast());
        assertEquals("if(window.__velvolia_bt_reject) window.__velvolia_bt_reject('Bluetooth is turned off');", lastScript());
        shadowOf(activity.getApplication()).denyPermissions(PERMISSIONS);
        bridge.requestDevice("{}");
        assertTrue(lastScript().contains("__velvolia_bt_reject('Permission denied')"));
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void connectsOverGattAndAtOnceWhenConnected() {
        // A GATT service with a writable characteristic answers the connect. The second call, by
        // ADDRESS, must then resolve at once without opening a second GATT, so the count stays at
        // 1.
        bridge.connectDevice(ID, "7");
        connectGatt(BluetoothGattCharacteristic.PROPERTY_WRITE);
        assertConnected("7");

        bridge.connectDevice(ADDRESS, "8");
        waitFor(() -> connected("8").equals(lastScript()));
        assertEquals(1, shadowOf(printer).getBluetoothGatts().size());
    }

    @Test
    public void connectsBySocketWhenGattIsSilent() throws Exception {
        // The test relies on this socket being the one the bridge's fallback uses, so blocking its
        // connect holds up the bridge.
        ShadowBluetoothSocket socket = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        socket.blockConnect(); // the printer is slow to take the socket
        // If the bridge connected the socket on the main thread, idleFor would hang. Only the
        // watchdog would free it, after 5 s, and it would set this flag first.
        boolean[] waited = {false};
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(5000);
                waited[0] = true;
                socket.unblockConnect();
            } catch (InterruptedException e) { }
        });
        watchdog.start();
        bridge.connectDevice(ID, "5");
        BluetoothGatt gatt = awaitGatt();
        // Four seconds passes the bridge's 3.5 s GATT timeout, so the socket fallback starts. This
        // must return before the watchdog fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse("the main thread waited for the socket", waited[0]);
        watchdog.interrupt();
        socket.unblockConnect();
        waitFor(() -> connected("5").equals(lastScript()));
        assertConnected("5");
        // Once the socket wins, the unused GATT must be closed. Its later disconnect event must
        // not drop the socket connection.
        assertTrue(shadowOf(gatt).isClosed());
        shadowOf(printer).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertConnected("5"); // the abandoned GATT's late word leaves the socket alone
    }

    @Test
    public void connectFallsBackWhenGattDisconnectsAndFailsOnABadAddress() {
        bridge.connectDevice(ID, "6");
        awaitGatt();
        // A failed GATT disconnect before the timeout makes the bridge go to the socket at once,
        // and the unblocked socket connects, so callback '6' reports success.
        shadowOf(printer).simulateGattConnectionChange(BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(connected("6"), lastScript());

        // An address that is not valid must fail callback '9' with false and the message. The
        // failure arrives from the bridge's thread, hence the wait.
        bridge.connectDevice("not-an-address", "9");
        waitFor(() -> lastScript().contains("'9'"));
        assertEquals("if(window.__velvolia_bt_connect_callback) window.__velvolia_bt_connect_callback("
                + "'9',false,'Alamat Bluetooth tidak valid: not-an-address');", lastScript());
    }

    @Test
    public void printRawAsyncConnectsAndWritesBleChunks() {
        // The 45 bytes 0..44 are expected as writes of 20, 20 and 5 bytes: ranges 0-19, 20-39 and
        // 40-44.
        byte[] data = new byte[45];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        bridge.printRawAsync(ID, Base64.encodeToString(data, Base64.NO_WRAP), "3");
        BluetoothGatt gatt = connectGatt(BluetoothGattCharacteristic.PROPERTY_WRITE);
        // While every write returns busy, the bridge may neither report success nor fail; it has
        // to keep retrying until the result turns to SUCCESS.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(lastScript().contains("'3'")); // nothing is done while the printer is busy
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        List<byte[]> chunks = new ArrayList<>();
        waitFor(() -> {
            byte[] chunk = shadowOf(gatt).getLatestWrittenBytes(); // each write sets a new array
            // Each poll keeps a chunk only if it is a different array from the last one kept.
            // Comparing by identity lets two writes with equal content still count twice.
            if (chunk != null && (chunks.isEmpty() || chunk != chunks.get(chunks.size() - 1))) chunks.add(chunk);
            return lastScript().contains("'3',true");
        });
        assertEquals(3, chunks.size());
        assertArrayEquals(Arrays.copyOfRange(data, 0, 20), chunks.get(0));
        assertArrayEquals(Arrays.copyOfRange(data, 20, 40), chunks.get(1));
        assertArrayEquals(Arrays.copyOfRange(data, 40, 45), chunks.get(2));

        // The printer is still connected, yet without permission the write callback must fail with
        // 'Bluetooth permission missing'.
        shadowOf(activity.getApplication()).denyPermissions(PERMISSIONS);
        bridge.printRawAsync(ID, "AA==", "4");
        waitFor(() -> lastScript().contains("'4'"));
        assertEquals("if(window.__velvolia_bt_write_callback) window.__velvolia_bt_write_callback("
                + "'4',false,'Bluetooth permission missing');", lastScript());
    }

    @Test
    public void printsTextAndThenRawBytesToTheConnectedPrinter() throws Exception {
        bridge.printText(ID, "Halo");
        // The only characteristic is readable, so GATT offers nothing to write to and the bridge
        // has to fall back to the socket.
        connectGatt(BluetoothGattCharacteristic.PROPERTY_READ); // nothing to write to over GATT
        letGattTimeOut();
        waitFor(() -> ShadowToast.showedToast("Print berhasil"));
        // The text is expected at the socket as its UTF-8 bytes.
        assertArrayEquals("Halo".getBytes("UTF-8"), printed());
        // Without this reset, the next wait would pass on the first print's toast.
        ShadowToast.reset();
        // printCurrent takes Base64 bytes and sends them raw to the printer connected just before.
        bridge.printCurrent(Base64.encodeToString(new byte[]{27, 64}, Base64.NO_WRAP));
        waitFor(() -> ShadowToast.showedToast("Print berhasil"));
        assertArrayEquals(new byte[]{27, 64}, printed());
    }

    @Test
    public void printsNothingWithoutAPrinter() {
        // Setup left no printer connected, so both Current methods must only show the toast, and
        // they do so synchronously. printRaw with a bad address reports its failure later, from
        // the bridge's thread.
        bridge.printCurrent("AA==");
        assertEquals("Printer belum terhubung", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        bridge.printTextCurrent("Halo");
        assertEquals("Printer belum terhubung", ShadowToast.getTextOfLatestToast());
        bridge.printRaw("not-an-address", "AA==");
        waitFor(() -> ShadowToast.showedToast("Print gagal: Alamat Bluetooth tidak valid: not-an-address"));
    }

    @Test
    public void disconnectClosesTheConnection() {
        bridge.connectDevice(ID, "5");
        // The GATT timeout leaves the printer connected over the socket before the disconnect.
        letGattTimeOut();
        bridge.disconnectDevice(ID);
        waitFor(() -> !bridge.isConnected());
        // After the disconnect, no device reads as the empty string, not null.
        assertEquals("", bridge.getConnectedDevice());
    }

    private Object run(Context cx, Scriptable page, String script) {
        Object result = cx.evaluateString(page, script, "page", 1, null);
        // Draining the microtasks runs the Promise then and catch handlers before this returns.
        cx.processMicrotasks();
        return result;
    }

    /**
     * This holds the script runHandedScript last ran. The check is by identity, so a new script
     * with the same text as the previous one still counts as new.
     */
    private String handed = "";

    /** Runs in the page the next script that the bridge hands to the WebView. */
    private void runHandedScript(Context cx, Scriptable page) {
        waitFor(() -> lastScript() != handed);
        handed = lastScript();
        run(cx, page, handed);
    }

    private String lastScript() {
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // An empty string stands for no script yet, so callers can call contains and equals
        // without a null check.
        return script != null ? script : "";
    }

    private static String connected(String callbackId) {
        // This builds the exact success text of the page's connect callback for the given id.
        return "if(window.__velvolia_bt_connect_callback) window.__velvolia_bt_connect_callback('" + callbackId + "',true,null);";
    }

    /** The page's connect callback succeeded and the bridge holds the printer. */
    private void assertConnected(String callbackId) {
        assertEquals(connected(callbackId), lastScript());
        assertTrue(bridge.isConnected());
        assertEquals(ADDRESS, bridge.getConnectedDevice());
    }

    private AlertDialog latestChooser() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private BluetoothGatt awaitGatt() {
        // The shadow's list is polled as it stands, and the newest GATT is taken because a test
        // can cause several connects.
        List<BluetoothGatt> gatts = shadowOf(printer).getBluetoothGatts();
        waitFor(() -> !gatts.isEmpty());
        return gatts.get(gatts.size() - 1);
    }

    /** The printer answers the bridge's GATT connect with a service that has a characteristic of these properties. */
    private BluetoothGatt connectGatt(int properties) {
        BluetoothGatt gatt = awaitGatt();
        // The service and characteristic get random UUIDs, so the bridge is expected to choose the
        // characteristic by its properties.
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                properties, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(printer).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return gatt;
    }

    /** The bridge's GATT connect does not finish: 3.5 s on, the bridge takes the socket. */
    private void letGattTimeOut() {
        awaitGatt();
        // Four seconds passes the 3.5 s timeout; the wait then covers the socket connect on the
        // bridge's thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitFor(bridge::isConnected);
    }

    /** The bytes that the printer's socket received since the last call. */
    private byte[] printed() throws Exception {
        InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        // Reading consumes what is available, so each call returns only the bytes written since
        // the previous call.
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return bytes;
    }

    /** Waits for the bridge's own threads, running the main looper's due tasks meanwhile. */
    private static void waitFor(BooleanSupplier done) {
        // At most 500 passes, each sleeping 10 ms and advancing the looper 10 ms, so a wait fails
        // with "timed out" after about 5 s. Advancing the looper clock lets the bridge's delayed
        // main-thread posts run.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt turns into a test failure instead of being lost.
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
