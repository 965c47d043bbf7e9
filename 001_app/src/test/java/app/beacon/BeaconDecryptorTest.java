/*
 * Checks that BeaconDecryptor recovers major 100 and minor 1 from two adverts. The decrypt call
 * gets the open UUID, the open major 0x1234 and the low half of a Skip32 cipher. The scan then
 * delivers the hashed UUID, with the high cipher half as its minor. Three seconds after that, no
 * scan callback may remain.
 */
package app.beacon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.boivie.skip32.Skip32;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class BeaconDecryptorTest {
	static final String UUID = "f4a6628e-647b-4794-8f12-3d24686081a8";

	/** An iBeacon advert: proximity UUID at 9, major at 25, minor at 27, tx power at 29. */
	static byte[] iBeacon(byte[] uuid, int major, int minor) {
		// Nine header bytes plus 16 UUID bytes, two major bytes, two minor bytes and one tx byte
		// fill exactly 30; the short casts keep only the low 16 bits.
		return ByteBuffer.allocate(30).put(new byte[] {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15})
				.put(uuid).putShort((short) major).putShort((short) minor).put((byte) -59).array();
	}

	/** The proximity UUID that the hashed advert of an encrypted beacon carries. */
	static byte[] hashedUuid() throws Exception {
		byte[] a = new byte[16];
		byte[] swapped = new byte[16];
		String hex = UUID.replace("-", "");
		for (int i = 0; i < 16; i++) {
			a[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		for (int i = 0; i < 16; i++) {
			// Swaps each adjacent pair of bytes: byte 1 lands at 0, byte 0 at 1, byte 3 at 2, and
			// so on.
			swapped[i] = a[i ^ 1];
		}
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(a);
		md5.update(swapped);
		md5.update(a);
		// The digest covers the UUID, its pair-swapped copy and the UUID again, 48 bytes in all,
		// and its 16 output bytes fill the proximity UUID slot.
		return md5.digest();
	}

	/** The Skip32 key for the low major byte of the hashed advert and of the open advert. */
	static byte[] key(int hashedMajorLow, int majorLow) {
		int value = (hashedMajorLow << 24) | (majorLow << 16) | (hashedMajorLow << 8) | majorLow;
		byte[] key = new byte[10];
		for (int i = 0; i < key.length; i++) {
			// For key(0x9A, 0x34) the value is 0x9A349A34, and byte i takes byte i mod 4 of that
			// value plus i, so the key starts 0x34, 0x9B, 0x36, 0x9D.
			key[i] = (byte) (((value >> ((i % 4) * 8)) & 0xFF) + i);
		}
		return key;
	}

	@Test
	public void decryptsTheHashedAdvertToTheOpenMajorAndMinor() throws Exception {
		int cipher = Skip32.encrypt((100 << 16) | 1, key(0x9A, 0x34));
		List<String> opened = new ArrayList<>();
		new BeaconDecryptor(RuntimeEnvironment.getApplication()).decrypt(UUID, 0x1234, cipher & 0xFFFF,
				(major, minor) -> opened.add(major + "-" + minor));

		BluetoothDevice device = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:03");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
			callback.onLeScan(device, -60, iBeacon(new byte[16], 0x129A, cipher >>> 16));
			callback.onLeScan(device, -60, iBeacon(hashedUuid(), 0x129A, cipher >>> 16));
			callback.onLeScan(device, -60, iBeacon(hashedUuid(), 0x129A, cipher >>> 16));
		}
		assertEquals(1, opened.size());
		assertEquals("100-1", opened.get(0));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(0, shadowOf(adapter).getLeScanCallbacks().size());
	}
}
