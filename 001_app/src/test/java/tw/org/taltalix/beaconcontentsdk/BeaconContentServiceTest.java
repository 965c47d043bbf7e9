/*
 * Runs BeaconContentService under Robolectric against a local ContentServer that serves a
 * temporary copy of the stub data, and delivers adverts through the shadow Bluetooth adapter. Each
 * result the service sends lands in a queue, which await drains until the wanted code shows up.
 * The tests cover the scan cycle codes, start errors, detection and its posted logs, battery
 * uploads, Onyx GATT reads, encrypted beacons, teardown and BeaconContent lookups.
 */
package tw.org.taltalix.beaconcontentsdk;

import static example.ExampleHost.feed;
import static example.ExampleHost.hex;
import static example.ExampleHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.boivie.skip32.Skip32;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

import example.ExampleHost;
import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class BeaconContentServiceTest {
    /**
     * A hex advert that the tests feed as a known beacon; variants replace its final five bytes or
     * append bytes for the battery tests.
     */
    static final String LISTED = "0201061AFF4C000215E2C56DB5DFFB48D2B060D0F5A71096E000640001C5";
    private final LinkedBlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    /**
     * With no Handler, results arrive on whichever thread sends them, so they are gathered in a
     * thread-safe queue.
     */
    private final ResultReceiver receiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int code, Bundle data) {
            results.add(new Object[] {code, data});
        }
    };
    /**
     * A temporary copy of the stub data, so a test can rewrite it without touching the shared
     * file.
     */
    private Path data;
    private ContentServer server;
    private ServiceController<BeaconContentService> service;

    @Before
    public void setUp() throws Exception {
        data = Files.createTempFile("data", ".json");
        Files.copy(Paths.get("../stubs/data.json"), data, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        server = new ContentServer(0, data);
        server.start();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // These statics outlive both a service instance and a test, so they are reset here;
        // otherwise leftover state from one test could change what the next one uploads.
        BeaconContentService.unupdated_linc_list.clear();
        BeaconContentService.onyxUpdated = false;
    }

    @After
    public void tearDown() {
        tearDownService();
        server.stop();
    }

    private void tearDownService() {
        if (service != null) {
            service.destroy();
            service = null;
        }
    }

    private Intent intent(String key) {
        return ExampleHost.intent("127.0.0.1:" + server.port(), key, receiver).putExtra("detect_timer", 1000);
    }

    private void start(Intent intent) {
        tearDownService();
        service = Robolectric.buildService(BeaconContentService.class, intent).create().startCommand(0, 1);
    }

    private Bundle await(int code) throws InterruptedException {
        // Drains results until one with the given code appears, giving up at the 15000 limit
        // passed to idleUntil. Results with other codes are discarded, not requeued, so a later
        // await cannot find them. The one-slot array lets the lambda hand out the match.
        Object[][] found = new Object[1][];
        idleUntil(() -> {
            for (Object[] result; found[0] == null && (result = results.poll()) != null; ) {
                found[0] = (int) result[0] == code ? result : null;
            }
            return found[0] != null;
        }, 15000);
        assertTrue("no result " + code, found[0] != null);
        return (Bundle) found[0][1];
    }

    private boolean scanning() {
        // True while any LE scan callback is registered on the shadow adapter; this is how these
        // tests tell a scan phase from a rest.
        return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
    }

    private Map<String, String> awaitBattery() throws InterruptedException {
        assertTrue(idleUntil(() -> !server.batteryLevels().isEmpty() && !BeaconContentService.updated_beacons.isEmpty(), 10000));
        return server.batteryLevels().get(0);
    }

    @Test
    public void scanCycleScansThenRestsThenScansAgain() throws Exception {
        // With scan_interval 1000, code 301 must come with a running scan and 302 with none, then
        // 301 again with a new scan, so the cycle repeats.
        start(intent("demo-key").putExtra("scan_interval", 1000));
        await(301);
        assertTrue(scanning());
        await(302);
        assertFalse(scanning());
        await(301);
        assertTrue(scanning());
    }

    @Test
    public void withoutIntervalScansContinuously() throws Exception {
        start(intent("demo-key").putExtra("use_interval", false));
        await(303);
        assertTrue(scanning());
    }

    @Test
    public void startErrorPaths() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        start(intent("demo-key"));
        await(202);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        start(ExampleHost.intent("127.0.0.1:" + server.port(), "", receiver));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        start(new Intent().putExtra("receiver", receiver));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        start(intent("no-such-key"));
        assertTrue(idleUntil(() -> ShadowLog.getLogsForTag("BeaconContentService").stream().anyMatch(log -> log.msg.equals("Error:unknown app key")), 10000));
        assertFalse(scanning());

        server.stop();
        start(intent("demo-key"));
        await(203);

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start(intent("demo-key"));
        await(201);
    }

    @Test
    public void detectsListedAndMaskedBeaconsAndPostsTheirLog() throws Exception {
        start(intent("demo-key"));
        await(301);
        feed(null, "AA:BB:CC:00:00:01", -65, hex(LISTED));
        Bundle detected = await(300);
        assertTrue(detected.getString("beaconJson").contains("\"uuid\":\"789-1\""));
        assertEquals(-65, detected.getInt("rssi"));
        assertEquals(-59, detected.getInt("tx_power"));
        // 6 is the gap between tx_power -59 and rssi -65, so the expected distance is 10^(6/20),
        // about 1.995.
        assertEquals(Math.pow(10, 6 / 20.0), detected.getDouble("distance"), 1e-9);

        String masked = SecureHttpClient.roundKeysA.get(3);
        // The masked proximity UUID comes from SecureHttpClient.roundKeysA, and under the name
        // WBeacon the service must still map the advert to 789-2.
        feed("WBeacon", "AA:BB:CC:00:00:02", -60, hex("0201061AFF4C000215" + masked + "036703010C"));
        assertTrue(await(300).getString("beaconJson").contains("\"uuid\":\"789-2\""));

        assertTrue(idleUntil(() -> server.detectLogs().size() == 2, 10000));
        // The two logs may arrive in either order, so the 100-1 log is picked by its beacon_uuid;
        // its distance is the same double, written as a string.
        Map<String, String> log = server.detectLogs().get(server.detectLogs().get(0).get("beacon_uuid").equals("100-1") ? 0 : 1);
        assertEquals("100-1", log.get("beacon_uuid"));
        assertEquals(String.valueOf(Math.pow(10, 6 / 20.0)), log.get("distance"));
        // The condition never holds, so this only lets 1500 pass; the count staying at 2 shows
        // that posted entries are not sent again.
        idleUntil(() -> false, 1500);
        assertEquals("the log is emptied once posted", 2, server.detectLogs().size());

        server.stop();
        feed(null, "AA:BB:CC:00:00:01", -65, hex(LISTED));
        await(204);
    }

    @Test
    public void uploadsBatteryOnceByMaker() throws Exception {
        start(intent("demo-key"));
        await(301);
        // The appended 0x4B is 75, which is uploaded as 75.0 together with the app key; feeding
        // the same advert again must not add a second upload.
        feed("+Beacon", "AA:BB:CC:00:00:01", -65, hex(LISTED + "00004B"));
        assertEquals("75.0", awaitBattery().get("battery"));
        assertEquals("demo-key", server.batteryLevels().get(0).get("key"));
        feed("+Beacon", "AA:BB:CC:00:00:01", -65, hex(LISTED + "00004B"));
        idleUntil(() -> false, 1000);
        assertEquals(1, server.batteryLevels().size());
        // The trailing 0x90 is 144, and the upload must keep it unchanged as 144.0.
        feed(null, "AA:BB:CC:00:00:03", -65, hex(LISTED.replace("00640001C5", "03150003C5") + "06FF71540090"));
        assertTrue("a battery byte of 0x80 or more", idleUntil(() -> server.batteryLevels().size() == 2, 10000));
        assertEquals("144.0", server.batteryLevels().get(1).get("battery"));

        // Renaming 100-2 in the served data makes it unknown, so the next +Beacon advert for 100-2
        // ends in code 205, whose Msg names it.
        Files.write(data, new String(Files.readAllBytes(data), "UTF-8").replace("\"100-2\"", "\"100-9\"").getBytes("UTF-8"));
        feed("+Beacon", "AA:BB:CC:00:00:02", -65, hex(LISTED.replace("00640001C5", "00640002C5") + "00004B"));
        assertTrue(await(205).getString("Msg").contains("unknown beacon 100-2"));
    }

    /** An OnyxBeacon seen with the record, its GATT battery characteristic holding the value; returns its connection. */
    private static BluetoothGatt onyx(String address, String record, int value) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName("OnyxBeacon");
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(device, -65, hex(record));
        }
        BluetoothGattService service = new BluetoothGattService(BeaconContentService.ONYX_BEACON_SERVICE, 0);
        BluetoothGattCharacteristic battery = new BluetoothGattCharacteristic(BeaconContentService.BATTERY_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        battery.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        service.addCharacteristic(battery);
        // Using the device's first recorded connection relies on the service having opened one
        // when it saw the advert above.
        shadowOf(shadowOf(device).getBluetoothGatts().get(0)).addDiscoverableService(service);
        return shadowOf(device).getBluetoothGatts().get(0);
    }

    private static void read(BluetoothGatt gatt) {
        shadowOf(gatt.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    @Test
    public void uploadsOnyxBatteryFromGattOnce() throws Exception {
        start(intent("demo-key"));
        await(301);
        // The stored 341 must upload as 50.0, and a second connection event after the close must
        // not add another upload.
        BluetoothGatt gatt = onyx("AA:BB:CC:00:00:05", LISTED, 341);
        read(gatt);
        assertTrue("closed once read", shadowOf(gatt).isClosed());
        read(gatt);
        assertEquals("50.0", awaitBattery().get("battery"));
        idleUntil(() -> false, 1000);
        assertEquals(1, server.batteryLevels().size());

        // Two Onyx beacons are seen before either is read. Only the later one, 789-3 holding 409,
        // may be uploaded, as 100.0 with the key, and the read from the earlier one is dropped.
        BluetoothGatt stale = onyx("AA:BB:CC:00:00:06", LISTED.replace("00640001C5", "00640002C5"), 341);
        BluetoothGatt target = onyx("AA:BB:CC:00:00:07", LISTED.replace("00640001C5", "03150003C5"), 409);
        read(stale);
        read(target);
        assertTrue(idleUntil(() -> server.batteryLevels().size() == 2, 10000));
        idleUntil(() -> false, 1000);
        assertEquals("a read that comes in after another beacon is seen is not the target's", 2, server.batteryLevels().size());
        assertEquals("{major=789, minor=3, battery=100.0, key=demo-key}", server.batteryLevels().get(1).toString());
    }

    @Test
    public void decryptsEncryptedBeaconAndUploadsItsLincBatteryInTheNextCycle() throws Exception {
        start(intent("demo-key"));
        await(301);
        byte[] key = new byte[10];
        int value = 0x9A349A34;
        for (int i = 0; i < key.length; i++) {
            // Byte i is byte i mod 4 of 0x9A349A34 plus i, so the key starts 0x34, 0x9B, 0x36,
            // 0x9D.
            key[i] = (byte) (((value >> ((i % 4) * 8)) & 0xFF) + i);
        }
        int cipher = Skip32.encrypt((100 << 16) | 1, key);
        String open = "F4A6628E647B47948F123D24686081A8";
        // The open advert carries major 0x1234, with the low cipher half as its minor.
        feed(null, "AA:BB:CC:00:00:07", -65, hex(String.format("0201061AFF4C000215%s1234%04XC5", open, cipher & 0xFFFF)));
        byte[] a = hex(open);
        byte[] swapped = new byte[16];
        for (int i = 0; i < 16; i++) {
            swapped[i] = a[i ^ 1];
        }
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(a);
        md5.update(swapped);
        // digest(a) feeds the UUID a third time, so the hash covers the UUID, its pair-swapped
        // copy and the UUID again.
        byte[] hashed = md5.digest(a);
        // The hashed advert carries major 0x129A and the high cipher half; together with the open
        // advert it must be detected as 789-1 and logged as 100-1.
        feed(null, "AA:BB:CC:00:00:07", -65, ByteBuffer.allocate(30).put(hex("0201061AFF4C000215")).put(hashed)
                .putShort((short) 0x129A).putShort((short) (cipher >>> 16)).put((byte) -59).array());
        assertTrue(await(300).getString("beaconJson").contains("\"uuid\":\"789-1\""));
        assertTrue(idleUntil(() -> !server.detectLogs().isEmpty(), 5000));
        assertEquals("100-1", server.detectLogs().get(0).get("beacon_uuid"));

        // After the second 302 a scan must be running again, and that is the phase in which the
        // Linc advert below is taken.
        await(302);
        await(301);
        await(302);
        assertTrue("the Linc scan phase", idleUntil(this::scanning, 5000));
        byte[] linc = new byte[23];
        linc[0] = 64;
        linc[2] = 100;
        linc[4] = 1;
        // This is the layout BeaconScannerTest.linc builds for type 0x00, where 0x1C is the
        // 23-byte packet plus five, with battery 64, major 100 and minor 1.
        feed(null, "AA:BB:CC:00:00:07", -65, ByteBuffer.allocate(62).put(hex("0201051107")).put(new byte[16])
                .put(hex("1CFF71549000")).put(linc).array());
        // The Linc battery is uploaded as 64, with no decimal and no app key.
        assertEquals("64", awaitBattery().get("battery"));
        assertFalse(server.batteryLevels().get(0).containsKey("key"));
    }

    @Test
    public void destroyStopsScansAndTimers() throws Exception {
        start(intent("demo-key"));
        await(301);
        feed(null, "AA:BB:CC:00:00:01", -65, hex(LISTED));
        // Destroying the service right after a detection must unregister the scan and keep that
        // detection's log from ever reaching the server.
        tearDownService();
        assertFalse(scanning());
        idleUntil(() -> false, 1500);
        assertTrue(server.detectLogs().isEmpty());

        start(intent("demo-key").putExtra("use_interval", false));
        // A second start command on the same service; destroy must stop the log timers of both
        // starts.
        service.startCommand(0, 2);
        await(303);
        feed(null, "AA:BB:CC:00:00:01", -65, hex(LISTED));
        tearDownService();
        idleUntil(() -> false, 1500);
        assertTrue("the log timer of the first start stops too", server.detectLogs().isEmpty());
    }

    @Test
    public void beaconContentFetchesPushContentById() {
        // BeaconContent returns failures as error_msg on the answer rather than throwing: beacon
        // ID 3 and an unreachable server each give their own message.
        BeaconContent content = new BeaconContent("127.0.0.1:" + server.port());
        content.setUserAccount("host@example.org");
        assertEquals("product", content.beaconContent("789-1", "demo-key").result_content.contentType);
        assertEquals("coupon", content.beaconContentByBeaconID("2", "demo-key").result_content.contentType);
        assertEquals("未指派推播", content.beaconContentByBeaconID("3", "demo-key").error_msg);
        server.stop();
        assertEquals("查詢發生錯誤", content.beaconContentByBeaconID("1", "demo-key").error_msg);
    }
}
