/*
 * Drives BeaconScanner by calling the LE scan callbacks it registers on the shadow adapter with
 * hand-built Linc adverts, and collects its reports through the listener. Two kinds of packet are
 * each held back until a later battery packet from the same device arrives: a plain packet whose
 * battery is still unknown, and an AES-encrypted one. Stopping the scanner must unregister its
 * callbacks.
 */
package app.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class BeaconScannerTest {
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final List<BeaconDevice> found = new ArrayList<>();

	/** A Linc advert: flags, 128-bit service UUID, then manufacturer data 71 54 90 type data... */
	static byte[] linc(int type, byte... data) {
		ByteBuffer record = ByteBuffer.allocate(62);
		record.put(new byte[] {0x02, 0x01, 0x05, 0x11, 0x07}).put(new byte[16]);
		// The length byte counts 0xFF, the bytes 71 54 90 and the type byte, hence data.length +
		// 5; a 23-byte packet fills 50 of the 62 bytes and the rest stay zero.
		record.put((byte) (data.length + 5)).put(new byte[] {(byte) 0xFF, 0x71, 0x54, (byte) 0x90, (byte) type}).put(data);
		return record.array();
	}

	private void scan(BeaconScanner scanner) {
		scanner.startScanLinBeacon(RuntimeEnvironment.getApplication(), new BeaconListener() {
			@Override
			public void onDiscoveryBeacon(BeaconDevice beacon) {
				found.add(beacon);
			}
		});
	}

	private void advert(BluetoothDevice device, byte[] record) {
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
			callback.onLeScan(device, -60, record);
		}
	}

	@Test
	public void reportsLongPacketOnceItsBatteryIsKnownAndStopUnregisters() {
		BeaconScanner scanner = new BeaconScanner(adapter);
		scan(scanner);
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:01");
		byte[] longPacket = new byte[23];
		longPacket[0] = 0; // battery not known yet
		// Read big-endian, 0x0064 and 0x0003 give the major 100 and minor 3 that the assertions
		// expect.
		longPacket[1] = 0x00; longPacket[2] = 100; longPacket[3] = 0x00; longPacket[4] = 3;
		advert(device, linc(0x00, longPacket));
		// This is the iBeacon header that BeaconDecryptorTest builds, and it must not count as a
		// report from this device.
		advert(device, new byte[] {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15});
		assertEquals(0, found.size());

		advert(device, linc(0x00, (byte) 87));
		assertEquals(1, found.size());
		assertEquals(100, found.get(0).getMajor());
		assertEquals(3, found.get(0).getMinor());
		assertEquals(87, found.get(0).getBatteryLevel());
		assertEquals("AA:BB:CC:DD:EE:01", found.get(0).getAddress());

		scanner.stopScanLinBeacon();
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void decryptsEncryptedPacketAndTakesBatteryByToken() throws Exception {
		byte[] seed = {1, 2, 3, 4, 5, 6, 7, 8};
		byte[] key = MessageDigest.getInstance("MD5").digest(seed);
		for (int i = 0; i < key.length / 2; i++) {
			// Each even key byte is XORed with the odd byte after it, while the odd bytes stay as
			// MD5 produced them.
			key[i * 2] = (byte) (key[i * 2] ^ key[i * 2 + 1]);
		}
		// The assertions expect the first six bytes reversed as the address 11:22:33:44:55:66,
		// then 15 03 as the little-endian major 0x0315, and 09 00 as minor 9.
		byte[] block = {0x66, 0x55, 0x44, 0x33, 0x22, 0x11, 0x15, 0x03, 0x09, 0x00, 0, 0, 0, 0, 0, 0};
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		// The seed goes in the clear ahead of the 16 encrypted bytes; it is the only input the key
		// was derived from.
		byte[] data = ByteBuffer.allocate(24).put(seed).put(cipher.doFinal(block)).array();

		scan(new BeaconScanner(adapter));
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:02");
		advert(device, linc(0x81, data));
		assertEquals(0, found.size());
		advert(device, linc(0x80, (byte) 60));

		assertEquals(1, found.size());
		assertEquals(0x0315, found.get(0).getMajor());
		assertEquals(9, found.get(0).getMinor());
		assertEquals(60, found.get(0).getBatteryLevel());
		assertEquals("11:22:33:44:55:66", found.get(0).getAddress());
	}
}
