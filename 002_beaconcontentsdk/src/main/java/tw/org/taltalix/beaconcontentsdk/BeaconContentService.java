/*
 * Tracks nearby BLE beacons from a server-supplied list, reports each sighting to the caller and
 * periodically uploads detection logs and battery levels over HTTP. onStartCommand sends the app
 * key to the server, and when the reply arrives appKeyBeaconListHandler fills target_beacon_list
 * and starts the LE scan. GetScanRecordCallback turns each advertisement into a "major-minor" key
 * and records matches in the parallel logged_beacons/logged_time lists. Two timers then upload
 * those entries and drop stale ones. For a matched beacon not yet in updated_beacons,
 * getManufacturerAndPower reads a battery value from the scan bytes, a GATT characteristic or
 * LincBeaconManager, and updateBatteryInfo uploads it.
 */
package tw.org.taltalix.beaconcontentsdk;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import tw.org.taltalix.beaconcontentsdk.json.get_beacon_list.Beacon_list;
import tw.org.taltalix.beaconcontentsdk.json.get_beacon_list.AppBeacon;
import tw.org.taltalix.beaconcontentsdk.linc.LincBeaconCallback;
import tw.org.taltalix.beaconcontentsdk.linc.LincBeaconManager;

public class BeaconContentService extends Service {
    private static final String TAG = "BeaconContentService";

    /**
     * Shared HTTP client, built in onCreate; logUpdate and onStartCommand use it, so neither may
     * run before onCreate.
     */
    static SecureHttpClient Global;
    /**
     * Service and characteristic that mGattCallback reads the battery from after a GATT connection
     * is opened in getManufacturerAndPower.
     */
    static final UUID ONYX_BEACON_SERVICE = UUID
            .fromString("2aaceb00-c5a5-44fd-0000-3fd42d703a4f");
    static final UUID BATTERY_CHARACTERISTIC = UUID
            .fromString("2aaceb00-c5a5-44fd-0400-3fd42d703a4f");

    private BluetoothAdapter LincBluetoothAdapter;
    LincBeaconManager mLincBeaconManager;

    /**
     * Set by every scan callback; targetMacAddress is set only when a beacon enters the battery
     * path, and onCharacteristicRead compares against it.
     */
    static String macAddress, targetMacAddress;
    static String targetMajor;
    static String targetMinor;
    static BluetoothAdapter bluetoothAdapter = BluetoothAdapter
            .getDefaultAdapter();
    private BluetoothManager mBluetoothManager;
    /**
     * Receiver from the start intent; every matched sighting is sent to it with result code 300
     * and a "beaconJson" extra.
     */
    static ResultReceiver resultReceiver;
    String selectedBeacon;
    byte[] beaconScanRecord;
    static String BeaconName;
    /**
     * Hex slices of the current scan record, rebuilt by getScanRecordPart and compared against
     * fixed patterns in getManufacturerAndPower.
     */
    String uuidHex = "", nameHex = "", prefixHex = "", typeHex = "";
    static String currentManufacturer = "";
    static double batteryPower = 0;
    static String powerString = "";
    static String bRssi = "";
    static String tx_power = "";
    static String origin_longitude = "";
    static String origin_latitude = "";
    static boolean onyxUpdated = false;
    static boolean lincUpdated = false;
    static boolean updating = false;
    static String app_key = "", server_ip = "";
    static String api_server;

    /**
     * Holds the getUuid value of each server beacon in server order, so an index found here also
     * selects the matching ListBeacons entry.
     */
    static ArrayList<String> target_beacon_list = new ArrayList<String>();
    /**
     * Keys whose battery upload succeeded; synchronized because background upload threads add to
     * it while the scan callback reads it.
     */
    static List<String> updated_beacons = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Parallel to logged_time: index i of both lists describes one beacon, so every add or remove
     * must touch both lists together, inside a lock on logged_beacons.
     */
    static ArrayList<String> logged_beacons = new ArrayList<String>();
    static ArrayList<Date> logged_time = new ArrayList<Date>();

    private String UUID_for_decode = SecureHttpClient.keyBackup;

    Beacon_list Beacon_list;
    List<AppBeacon> ListBeacons = new ArrayList<AppBeacon>();
    ArrayList beacon_list = new ArrayList();

    /**
     * Index of the last matched beacon within target_beacon_list and ListBeacons.
     */
    static int current_index = 0;
    DateFormat df;
    private static Timer beaconTimer;
    private static Timer updateListTimer;
    /**
     * Period in milliseconds for the log-upload timer, taken from the "detect_timer" extra.
     */
    static int logUpdateTimer = 0;

    /**
     * Receives the beacon-list reply: what == 0 means a transport error and what == 1 carries the
     * body under "responseBody".
     */
    private Handler appKeyBeaconListHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 0) {
                Log.e(TAG, "Http error");
            }
            if (msg.what == 1) {
                String response = msg.getData().getString("responseBody");
                Log.e(TAG, response);

                try {
                    Gson gson = new Gson();
                    // Any parse failure, including a missing result_content, is caught below and
                    // nulls response so the list-handling block is skipped.
                    Beacon_list = gson.fromJson(response, Beacon_list.class);
                    ListBeacons = Beacon_list.getResult_content().getListBeacons();
                }catch (Exception e){
                    response = null;
                }
                if (response != null) {
                    String ResultString = Beacon_list.getResult();
                    // Only a result of "1" loads the list; any other value logs the server's error
                    // message.
                    if (ResultString.equals("1")) {
                        int betweenLength = ListBeacons.size();

                        // Appends without clearing, so each successful reply adds its entries to
                        // the existing list.
                        for (int i = 0; i < betweenLength; i++) {
                            String uuid = ListBeacons.get(i)
                                    .getUuid();

                            target_beacon_list.add(uuid);

                        }
                        // Scanning begins only after the target list exists, so scan callbacks
                        // always have keys to match against.
                        bluetoothAdapter.startLeScan(GetScanRecordCallback);
                        mLincBeaconManager = new LincBeaconManager(
                                bluetoothAdapter);
                    }else{
                        Log.e(TAG, "Error:"+Beacon_list.getError_msg());
                    }

                }
            }

        }
    };

    /**
     * Handles the reply to a detect-log upload; a body of exactly "1" counts as success.
     */
    private Handler logUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 0) {
                Log.e(TAG, "Http error");
            }
            if (msg.what == 1) {
                String response = msg.getData().getString("responseBody");
                if(response.equals("1")){
                    Log.e(TAG, "detect log updated:"+response);
                }else{
                    Log.e(TAG, "detect log updated failed:"+response);
                }
            }

        }
    };
    @Override
    public IBinder onBind(Intent intent) {
        // Binding always throws, so the service can only be started with startService-style
        // intents.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Global = new SecureHttpClient(getApplicationContext());
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Format for detect_time values sent by logUpdate, for example "2020-01-02 03:04:05".
        df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        if(intent != null) {
            // All three extras are required; "detect_timer" is optional and defaults to 180000 ms,
            // so logs upload every three minutes.
            if (intent.hasExtra("server_ip") && intent.hasExtra("app_key") && intent.hasExtra("receiver")) {
                server_ip = intent.getStringExtra("server_ip");
                app_key = intent.getStringExtra("app_key");
                logUpdateTimer = intent.getIntExtra("detect_timer", 180000);
                resultReceiver = intent.getParcelableExtra("receiver");

                // An empty server address or key stops the service before any request or timer is
                // created.
                if(!server_ip.isEmpty() && !app_key.isEmpty()) {
                    api_server = "http://" + server_ip + "/api/rest/";

                    String ListUrl = api_server + "beacons/get_beacons_withkey";
                    String[] parameterName = {"key"};
                    String[] parameterValue = {app_key};
                    String ListParameterString = SecureHttpClient
                            .buildJsonArgs(parameterName, parameterValue);
                    Global.sendRequestAsync(ListUrl, ListParameterString,
                            appKeyBeaconListHandler);

                    // Cancelling the previous timer keeps repeated start commands from stacking
                    // several upload schedules.
                    if (beaconTimer != null) {
                        beaconTimer.cancel();
                    }
                    beaconTimer = new Timer();
                    beaconTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            // Holding the lock keeps the scan callback and the pruning timer from
                            // changing the lists while each entry is uploaded.
                            synchronized (logged_beacons) {
                                int betweenLength = logged_beacons.size();
                                if(betweenLength == 0){
                                    Log.e(TAG, "No beacon detected. ");
                                }else {
                                    for (int i = 0; i < betweenLength; i++) {
                                        String beacon_key = logged_beacons.get(i);
                                        Date beacon_date = logged_time.get(i);
                                        String finalDateString = df.format(beacon_date);
                                        Log.e(TAG, "log updating: "+beacon_key+", "+finalDateString);
                                        logUpdate(beacon_key, finalDateString);
                                    }
                                }
                            }
                        }
                    }, logUpdateTimer, logUpdateTimer);

                    if (updateListTimer != null) {
                        updateListTimer.cancel();
                    }
                    updateListTimer = new Timer();
                    // Runs every second with no initial delay and removes sightings older than two
                    // minutes, so the upload timer only reports recently seen beacons.
                    updateListTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            synchronized (logged_beacons) {
                                int betweenLength = logged_beacons.size();
                                if(betweenLength > 0) {
                                    for (int i = 0; i < betweenLength; i++) {
                                        Date beacon_date = logged_time.get(i);
                                        long diff = new Date().getTime() - beacon_date.getTime();
                                        long seconds = diff / 1000;
                                        // For example, a beacon last seen at 12:00:00 is dropped
                                        // on the first tick after 12:02:00, since 121 seconds is
                                        // over 120.
                                        if(seconds > 120){
                                            logged_beacons.remove(i);
                                            logged_time.remove(i);
                                            // After removing index i the next entry shifts into i,
                                            // so both the bound and the index step back to avoid
                                            // skipping it.
                                            betweenLength--;
                                            i--;
                                        }
                                    }
                                }
                            }
                        }
                    }, 0, 1000);

                    Log.e(TAG,"Timer start: "+logUpdateTimer/1000+" seconds");
                }else{
                    Log.e(TAG,"data contain empty string, please check your intent extra.");
                    stopSelf();
                }
            }else{
                Log.e(TAG,"requested data not passed, please check your intent extra.");
                stopSelf();
            }
        }else{
            stopSelf();
        }
        // START_STICKY lets the system restart the service; such a restart can arrive with a null
        // intent, which the branch above turns into stopSelf.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLincBeaconManager != null) {
            // Stops both scan sources and both timers so no callback or upload fires after the
            // service is gone.
            mLincBeaconManager.stopScan();
        }
        if (beaconTimer != null) {
            beaconTimer.cancel();
        }
        if (updateListTimer != null) {
            updateListTimer.cancel();
        }
        bluetoothAdapter.stopLeScan(GetScanRecordCallback);
    }

    /**
     * Posts one detection as JSON with appkey, beacon_uuid and detect_time to the server base
     * built in onStartCommand; the reply goes to logUpdateHandler.
     */
    final void logUpdate(String beacon_key, String finalDateString) {
        String url = api_server + "beacons/beacon_detect_log";
        String[] httpParameterName = {"appkey", "beacon_uuid", "detect_time"};
        String[] httpParameterValue = {app_key, beacon_key, finalDateString};
        String httpParameterString = SecureHttpClient.buildJsonArgs(httpParameterName, httpParameterValue);
        Global.sendRequestAsync(url, httpParameterString, logUpdateHandler);
    }

    /**
     * Slices fixed byte ranges of an advertisement into lowercase hex: indices 9-24 for uuidHex
     * (16 bytes, 32 chars), 30-42 for nameHex, 32-33 for typeHex and 25-27 for prefixHex. Each
     * loop is bounded by the record length, so a short record yields a shorter or empty slice
     * instead of an exception.
     */
    final void getScanRecordPart(byte[] scanRecord) {
        uuidHex = "";
        nameHex = "";
        prefixHex = "";
        typeHex = "";

        for (int i = 0; i < scanRecord.length; i++) {
            if(i > 8 && i < 25){
                uuidHex += String.format("%02x", scanRecord[i]);
            }
        }

        for (int i = 0; i < scanRecord.length; i++) {
            if(i > 29 && i < 43){
                nameHex += String.format("%02x", scanRecord[i]);
            }
        }

        for (int i = 0; i < scanRecord.length; i++) {
            if(i > 31 && i < 34){
                typeHex += String.format("%02x", scanRecord[i]);
            }
        }

        for (int i = 0; i < scanRecord.length; i++) {
            if(i > 24 && i < 28){
                prefixHex += String.format("%02x", scanRecord[i]);
            }
        }
    }

    /**
     * Resets batteryPower and currentManufacturer, then chooses a battery source. It first
     * switches on the device name, then tests the hex slices from getScanRecordPart in order, so
     * the last matching test decides the final value. Each test checks the record length before
     * reading. A null name switches to a LincBeaconManager scan. Every other name uploads the
     * value at once, except the one that connects over GATT, which uploads later from
     * mGattCallback.
     */
    final void getManufacturerAndPower(Context context, byte[] scanRecord, String b_Name, BluetoothDevice device) {
        batteryPower = 0;
        currentManufacturer = "";
        try {
            // Switching on a null String throws NullPointerException, which the catch below logs;
            // the null name is handled after the slice checks.
            switch (b_Name) {
                case "WBeacon":
                    // Reads the byte as unsigned, so the result is 0-255: for example 0x5A gives
                    // "5a", which parses back to 90.
                    batteryPower = Integer.parseInt(
                            Integer.toHexString(scanRecord[43] & 0xFF), 16);
                    currentManufacturer = "詠燦 WBeacon";
                    break;
                case "+Beacon":
                    batteryPower = Integer.parseInt(
                            Integer.toHexString(scanRecord[32] & 0xFF), 16);
                    currentManufacturer = "+Beacon";
                    break;
                case "OnyxBeacon":
                    currentManufacturer = "潤鈺 OnyxBeacon";

                    // autoConnect is true; the battery value arrives later in
                    // mGattCallback.onCharacteristicRead rather than in this call.
                    device.connectGatt(context, true, mGattCallback);

                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        }
        if (uuidHex.equals("00112233445566778899aabbccddeeff") && scanRecord.length > 28) {
            long batteryPower_get = Long.parseLong(
                    Integer.toHexString(scanRecord[28] & 0xFF), 16);
            // Scales the unsigned byte, for example 29 gives 29 / 10.0 / 3.1 * 100 = 93.5,
            // truncated to 93.
            batteryPower = (int) (batteryPower_get / 10.0 / 3.1 * 100);
            currentManufacturer = "太和光";
        }
        if (nameHex.equals("0c09484552455f426561636f6e") && scanRecord.length > 47) {
            batteryPower = Integer.parseInt(
                    Integer.toHexString(scanRecord[47] & 0xFF), 16);
            currentManufacturer = "歐德堡";
        }

        if (prefixHex.equals("ffff00") && scanRecord.length > 28) {
            batteryPower = Integer.parseInt(
                    Integer.toHexString(scanRecord[28] & 0xFF), 16);
            currentManufacturer = "rue";
        }
        // This branch uploads by itself, and the non-null-name path below uploads the same value
        // again.
        if (typeHex.equals("7154") && scanRecord.length > 35) {
            batteryPower = Integer.parseInt(
                    Integer.toHexString(scanRecord[35] & 0xFF), 16);
            currentManufacturer = "依德";
            updateBatteryInfo(String.valueOf(batteryPower));
        }
        // With no advertised name the battery comes from a LincBeaconManager scan;
        // mLincBeaconCallback uploads it when a matching major/minor is found or the scan stops.
        if (b_Name == null) {
            LincBluetoothAdapter = mBluetoothManager.getAdapter();
            mLincBeaconManager = new LincBeaconManager(
                    LincBluetoothAdapter);
            mLincBeaconManager.startScan(mLincBeaconCallback);
        }

        if(b_Name != null) {
            if (!b_Name.equals("OnyxBeacon")) {
                updateBatteryInfo(String.valueOf(batteryPower));
            }
        }
    }

    /**
     * Uploads a battery value for the current target by HTTP GET on a new thread, so network I/O
     * stays off the caller's thread. A successful reply adds "major-minor" to updated_beacons,
     * which stops the scan callback from reading that beacon's battery again.
     */
    public static void updateBatteryInfo(final String power) {
        final String major = targetMajor, minor = targetMinor; // the target when the battery was read
        new Thread(new Runnable() {
            @Override public void run() {

                // Values go into the query unencoded, so major and minor are expected to be plain
                // numbers.
                String count_request = "http://"+server_ip+"/wifi/beacon_update_power?major=" + major + "&minor=" + minor + "&battery=" + power;

                try {
                    HttpRequest Http_countRequest = HttpRequest.get(count_request);
                    if (Http_countRequest.ok()){
                        String key = major+"-"+minor;
                        updated_beacons.add(key);
                        Log.e(TAG, "power update success: " + Http_countRequest.body());
                    }else{
                        Log.e(TAG, "power update error: " + Http_countRequest.body());
                    }
                } catch (HttpRequest.HttpRequestException httpRequestException) {
                    Log.e(TAG, "http exception: " + httpRequestException);
                }

            }
        }).start();

    }

    /**
     * Main scan callback: builds the beacon key, records the sighting, reports it to the caller
     * and, once per beacon until an upload succeeds, starts the battery path.
     */
    @SuppressLint("NewApi")
    BluetoothAdapter.LeScanCallback GetScanRecordCallback = new BluetoothAdapter.LeScanCallback() {

        public void onLeScan(BluetoothDevice device, int rssi,
                             byte[] scanRecord) {

            // The code below reads fixed offsets up to index 29, so shorter or missing records are
            // ignored.
            if (scanRecord == null || scanRecord.length < 30) {
                return;
            }

            // Major and minor are big-endian 16-bit values: bytes 0x01, 0x02 at 25-26 give 1 * 256
            // + 2 = 258.
            int beacon_major = (scanRecord[25] & 0xff) * 256 + (scanRecord[26] & 0xff);
            int beacon_minor = (scanRecord[27] & 0xff) * 256 + (scanRecord[28] & 0xff);

            String major = String.valueOf(beacon_major);
            String minor = String.valueOf(beacon_minor);

            String beacon_key = major+"-"+minor;

            BeaconName = device.getName();
            macAddress = device.getAddress();
            // Kept as a signed byte, so 0xC5 is reported as -59.
            byte tx_power_byte = scanRecord[29];
            bRssi = String.valueOf(rssi);
            tx_power = String.valueOf(tx_power_byte);
            byte[] uuid_byte = new byte[16];

            System.arraycopy(scanRecord, 9, uuid_byte, 0, 16);
            String uuid_get = bytesToHex(uuid_byte);
            // The substrings are joined with no separator, so formatted_uuid equals the uppercase
            // uuid_get; the lookup lists must hold that form to match.
            String formatted_uuid = uuid_get.substring(0, 8) + uuid_get.substring(8, 12) + uuid_get.substring(12, 16) + uuid_get.substring(16, 20) + uuid_get.substring(20, 32);

            Log.e(TAG,"get beacon: "+beacon_key+", Name: "+BeaconName+", Mac Address: "+macAddress);

            if (BeaconName != null) {

                // these beacons broadcast major/minor masked with the UUID's position in the lookup lists
                if(BeaconName.equals("WBeacon") || BeaconName.equals("HERE_Beacon")) {
                    // The position in roundKeysA, or else in roundKeysB, is used as a one-byte XOR
                    // mask on both halves. For position 3 the mask is 3 * 256 + 3 = 771 (0x0303),
                    // so an advertised major of 0x0105 decodes to 0x0206 = 518. If the UUID is in
                    // neither list the position is -1 and the mask is -257.
                    int uuid_position = SecureHttpClient.roundKeysA.indexOf(formatted_uuid);

                    if (uuid_position == -1) {
                        uuid_position = SecureHttpClient.roundKeysB.indexOf(formatted_uuid);
                    }

                    int major_value = uuid_position * 256 + uuid_position;
                    int minor_value = uuid_position * 256 + uuid_position;

                    beacon_major = beacon_major ^ major_value;
                    beacon_minor = beacon_minor ^ minor_value;

                    major = String.valueOf(beacon_major);
                    minor = String.valueOf(beacon_minor);
                    beacon_key = major + '-' + minor;

                }
            }
            // Only beacons returned by the server are logged, reported or checked for battery.
            if(target_beacon_list.contains(beacon_key)){
                synchronized (logged_beacons) {
                    // The first sighting appends a new entry; later sightings only refresh its
                    // timestamp, so each key appears once.
                    if(!logged_beacons.contains(beacon_key)){
                        logged_beacons.add(beacon_key);
                        logged_time.add(new Date());
                    }else{
                        int index = logged_beacons.indexOf(beacon_key);
                        logged_time.set(index, new Date());
                    }
                }

                Log.e(TAG,"still got it:"+beacon_key);

                // indexOf gives the first occurrence, which selects the ListBeacons entry sent to
                // the caller.
                current_index = target_beacon_list.indexOf(beacon_key);

                String beacon = new Gson().toJson(ListBeacons.get(current_index));
                Bundle bundle = new Bundle();
                bundle.putString("beaconJson", beacon);

                // Sent on every matched advertisement, so the receiver sees repeated messages
                // while the beacon stays in range.
                resultReceiver.send(300, bundle);

                // Target fields are static and shared with mGattCallback, mLincBeaconCallback and
                // updateBatteryInfo, so they are set here before the battery path starts.
                if(!updated_beacons.contains(beacon_key)) {

                    targetMajor = major;
                    targetMinor = minor;
                    lincUpdated = false;
                    targetMacAddress = device.getAddress();
                    if(ListBeacons.get(current_index).getLongitude() != null) {
                        origin_longitude = ListBeacons.get(current_index).getLongitude().toString();
                    }else{
                        origin_longitude = "";
                    }
                    if(ListBeacons.get(current_index).getLatitude() != null) {
                        origin_latitude = ListBeacons.get(current_index).getLatitude().toString();
                    }else{
                        origin_latitude = "";
                    }

                    // getScanRecordPart must run first because getManufacturerAndPower compares
                    // the slices it produces.
                    beaconScanRecord = scanRecord;
                    getScanRecordPart(beaconScanRecord);

                    getManufacturerAndPower(BeaconContentService.this,
                            beaconScanRecord, BeaconName, device);
                }else{
                    Log.e(TAG,
                            "Beacon:"+ beacon_key +", is updated.");
                }

            }
        }
    };

    /**
     * Reads the battery characteristic after connecting: it discovers services on every connection
     * state change, then reads the characteristic, then uploads the value.
     */
    private static final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {

            gatt.discoverServices();

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattCharacteristic characteristic = gatt.getService(
                    ONYX_BEACON_SERVICE).getCharacteristic(BATTERY_CHARACTERISTIC);
            if (gatt.readCharacteristic(characteristic)) {
                Log.w(TAG, "查看藍芽表");
            } else {
                Log.w(TAG, "無法取得藍芽訊息");
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            // A connection can complete after the scan has moved to another beacon, so the address
            // check drops reads that belong to an older target.
            byte[] value = characteristic.getValue();
            if (status == BluetoothGatt.GATT_SUCCESS && value != null && value.length > 2
                    && gatt.getDevice().getAddress().equals(targetMacAddress)) { // the read is still for the target beacon
                // get battery charge percentage
                int charge = value[2];
                Log.i(TAG, "power (%): " + charge);
                batteryPower = charge;
                onyxUpdated = true;

                updateBatteryInfo(String.valueOf(batteryPower));
            }
            // Closes on every read outcome so each connection opened by getManufacturerAndPower is
            // released.
            gatt.close();
        }
    };

    static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Converts each byte to two uppercase hex digits, high nibble first: {0x1A, 0xF0} gives
     * "1AF0".
     */
    static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Receives results from the LincBeaconManager scan started for beacons with no advertised
     * name.
     */
    private LincBeaconCallback mLincBeaconCallback = new LincBeaconCallback() {
        @Override
        public void onScanFailed(int errorCode) {

        }

        @Override
        public void onScanStopped(LincBeaconManager manager) {

            // When the scan stops, the current batteryPower is uploaded for the target, whether or
            // not a matching beacon was found.
            updateBatteryInfo(String.valueOf(batteryPower));

        }

        /**
         * Callback when the SDK get the Beacon data.
         */
        @Override
        public void onDiscoveryBeacon(LincBeaconManager manager,
                      String major, // Beacon major
                      String minor, // Beacon minor
                      String distance, // The distance of phone and Beacon,
                      // unit meter
                      String mac, // Beacon mac address
                      String uuid, // Beacon UUID
                      boolean battery, // true - battery acceptable, false -
                      // battery low
                      String batteryLevel,// Beacon battery level
                      String temperture) {// Beacon temperture value
            String incoming_key = major + "-" + minor;

            // Only the beacon currently chosen by the scan callback is updated; others are
            // ignored.
            if (incoming_key.equals(targetMajor + "-" + targetMinor)) {
                double LincPower = 0;
                try {
                    // Converting to hex and back returns the same number for non-negative input,
                    // so this is the decimal value of batteryLevel; a non-numeric string throws
                    // and the catch skips the upload.
                    int LincBattery_get = Integer.parseInt(
                            Integer.toHexString(Integer
                                    .valueOf(batteryLevel)), 16);
                    // Values above 2270 count as 100; otherwise, for example 2222 gives (2222 -
                    // 2175) / 95 * 100 = 49.47, truncated to 49.
                    if (LincBattery_get > 2270) {
                        LincPower = 100;
                    } else {
                        LincPower = ((double) LincBattery_get - 2175) / 95 * 100;
                    }

                    // Values below 2175 would give a negative percentage, so they are clamped to
                    // 0.
                    if (LincPower < 0) {
                        LincPower = 0;
                    }

                    int power = (int) LincPower;

                    batteryPower = LincPower;

                    updateBatteryInfo(String.valueOf(power));

                } catch (Exception e) {
                }
            }

        }

    };
}
