/*
 * Example host: starts a module's BeaconContentService the way a host app does, with Robolectric as the
 * Android host and its Bluetooth adapter as the device. It feeds the adverts of a text file (one a line:
 * device name or -, address, rssi, scan record in hex) to the LE scan callbacks that the service
 * registered, lets the service's timers and handlers run, prints each ResultReceiver code and bundle,
 * then fetches one beacon's push content with BeaconContent. Left out of the normal test run; see README.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import tw.org.taltalix.beaconcontentsdk.BeaconContent;
import tw.org.taltalix.beaconcontentsdk.BeaconContentService;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        String server = System.getProperty("server", "127.0.0.1:8080");
        String key = System.getProperty("app_key", "demo-key");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent intent = intent(server, key, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                StringBuilder text = new StringBuilder("result " + code);
                for (String name : data.keySet()) {
                    text.append(' ').append(name).append('=').append(data.get(name));
                }
                System.out.println(text);
            }
        });
        intent.putExtra("detect_timer", Integer.getInteger("detect_timer", 5000))
                .putExtra("scan_interval", Integer.getInteger("scan_interval", 5000))
                .putExtra("use_interval", Boolean.parseBoolean(System.getProperty("use_interval", "true")))
                .putExtra("device_account", System.getProperty("device_account", "host@example.org"));
        ServiceController<BeaconContentService> service = Robolectric.buildService(BeaconContentService.class, intent).create().startCommand(0, 1);
        idleUntil(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty(), 10000);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("adverts")))) {
            String[] field = line.trim().split("\\s+");
            System.out.println("advert " + line);
            feed(field[0].equals("-") ? null : field[0], field[1], Integer.parseInt(field[2]), hex(field[3]));
            idleUntil(() -> false, 500);
        }
        idleUntil(() -> false, 1000L * Integer.getInteger("seconds", 12));
        service.destroy();
        String beaconId = System.getProperty("beacon_id", "1");
        System.out.println("push content of beacon " + beaconId + ": " + new Gson().toJson(new BeaconContent(server).beaconContentByBeaconID(beaconId, key)));
    }

    /** The intent a host app starts the service with. */
    public static Intent intent(String server, String key, ResultReceiver receiver) {
        return new Intent(RuntimeEnvironment.getApplication(), BeaconContentService.class)
                .putExtra("server_ip", server).putExtra("app_key", key).putExtra("receiver", receiver);
    }

    /** Hands one advert to every LE scan callback registered on the adapter. */
    public static void feed(String name, String address, int rssi, byte[] record) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, record);
        }
    }

    /** Runs the main looper, its clock in step with real time, until the condition holds or the time is up; tells whether it holds. */
    public static boolean idleUntil(BooleanSupplier condition, long milliseconds) throws InterruptedException {
        long end = System.currentTimeMillis() + milliseconds;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    public static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
