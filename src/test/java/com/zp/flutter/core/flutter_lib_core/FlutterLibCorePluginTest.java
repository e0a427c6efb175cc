/*
 * Drives FlutterLibCorePlugin over the flutter_lib_core channel through FlutterTestHost, which
 * attaches the plugin and runs the main looper until each call is answered. Each test sends calls
 * as the Dart side would and checks the answers: device checks, Wi-Fi security read from
 * Robolectric's shadow WifiManager, SM2, RSA, SM4 and SM3 ciphers, the app signature's MD5, and
 * file hashing and splitting. Several cases check that a missing key, a key of the wrong length or
 * a wrong key answers an empty string.
 */
package com.zp.flutter.core.flutter_lib_core;

import static com.zp.flutter.FlutterTestHost.args;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zp.flutter.FlutterTestHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class FlutterLibCorePluginTest {
    private static final String CHANNEL = "flutter_lib_core";
    /**
     * JUnit builds a new instance for each test method, so each test gets a fresh plugin attached
     * to a fresh messenger.
     */
    private final FlutterTestHost host = new FlutterTestHost(new FlutterLibCorePlugin());
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Blocks until the plugin answers. An error or notImplemented answer comes back as text
     * starting with "error " or "notImplemented", so a failed call shows up as an assertion
     * mismatch, not an exception.
     */
    private Object call(String method, Object arguments) throws Exception {
        return host.call(CHANNEL, method, arguments);
    }

    @Test
    public void platformVersionAndDeviceChecks() throws Exception {
        // With no Wi-Fi connection set up, check_is_wifi_has_password is expected to answer false,
        // as the emulator and root checks are.
        assertEquals("Android 15", call("getPlatformVersion", null));
        assertEquals(false, call("is_emulator", null));
        assertEquals(false, call("is_device_rooted", null));
        assertEquals(false, call("check_is_wifi_has_password", null));
    }

    @Test
    public void wifiPasswordFollowsTheConnectedNetworksSecurity() throws Exception {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:01");
        shadowOf(wifi).setConnectionInfo(info);
        // The connected BSSID first matches the open network, whose capabilities name no security,
        // so the answer is false. Pointing the connection at the WPA2-PSK network's BSSID flips it
        // to true, which shows the plugin finds the connected network among the scan results by
        // BSSID.
        ScanResult open = ShadowScanResult.newInstance("open", "aa:bb:cc:dd:ee:01", "[ESS]", -40, 2412);
        ScanResult locked = ShadowScanResult.newInstance("locked", "aa:bb:cc:dd:ee:02", "[WPA2-PSK-CCMP][ESS]", -40, 2412);
        shadowOf(wifi).setScanResults(List.of(open, locked));
        assertEquals(false, call("check_is_wifi_has_password", null));
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:02");
        assertEquals(true, call("check_is_wifi_has_password", null));
    }

    @Test
    public void sm2EncryptThenDecryptWithThePrivateKey() throws Exception {
        // keys[0] is the uncompressed point in hex, 04 followed by 64 hex digits each for x and y;
        // keys[1] is the private scalar as 64 hex digits.
        String[] keys = FlutterTestHost.sm2KeyPair();
        String publicKey = keys[0];
        String cipher = (String) call("sm2_encrypt", args("content", "hello sm2", "key", publicKey));
        assertTrue(cipher.length() > 0);
        assertEquals("hello sm2", call("sm2_decrypt", args("content", cipher, "key", keys[1])));
        // substring(2, 66) is the x coordinate: 64 hex digits, the same length as a private key
        // but the wrong scalar, so decryption fails and answers an empty string.
        assertEquals("", call("sm2_decrypt", args("content", cipher, "key", keys[0].substring(2, 66))));
        // No content at all also answers an empty string.
        assertEquals("", call("sm2_encrypt", args("key", publicKey)));
    }

    @Test
    public void rsaEncryptDecryptsWithThePrivateKey() throws Exception {
        // The plugin gets only the Base64 X.509 public key. Its Base64 output must decrypt under
        // PKCS#1 v1.5 padding with the matching private key.
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String publicKey = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        String encrypted = (String) call("rsa_encrypt", args("content", "hello rsa", "key", publicKey));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        assertEquals("hello rsa", new String(cipher.doFinal(Base64.getDecoder().decode(encrypted))));
    }

    @Test
    public void sm4EcbAndCbcRoundTrip() throws Exception {
        // The key and IV are 32 hex digits, 16 bytes each. The content mixes CJK characters with
        // ASCII, so the round trip also checks that the text is encoded and decoded with the same
        // charset.
        String key = "0123456789abcdeffedcba9876543210";
        String iv = "00112233445566778899aabbccddeeff";
        String ecb = (String) call("sm4_encrypt", args("content", "国密 SM4", "key", key));
        assertEquals("国密 SM4", call("sm4_decrypt", args("content", ecb, "key", key)));
        String cbc = (String) call("sm4_cbc_encrypt", args("content", "国密 SM4", "key", key, "ivHex", iv));
        // ECB and CBC under the same key must give different ciphertexts, so a CBC call that
        // ignored its mode or IV would fail here.
        assertFalse(cbc.equals(ecb));
        assertEquals("国密 SM4", call("sm4_cbc_decrypt", args("content", cbc, "key", key, "ivHex", iv)));
        // a key that isn't 16 hex bytes, or no key, answers ""
        assertEquals("", call("sm4_encrypt", args("content", "x", "key", "0123")));
        assertEquals("", call("sm4_cbc_decrypt", args("content", cbc, "ivHex", iv)));
    }

    @Test
    public void sm3OfAbc() throws Exception {
        // The same digest is expected from flutter_lib_aostarsm's sm3_encrypt, so both plugins
        // must agree on SM3 output as lowercase hex.
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", call("sm3_encrypt", args("content", "abc")));
    }

    @Test
    public void appSignatureMd5() throws Exception {
        // The signature is built from a hex string and set on the package info that the shadow
        // PackageManager holds for this app. The expected value hashes the same signature bytes,
        // so the plugin must take the MD5 of those raw bytes and answer lowercase hex.
        Signature signature = new Signature("3082010a0282010100c0ffee");
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures = new Signature[]{signature};
        String expected = Hex.toHexString(MessageDigest.getInstance("MD5").digest(signature.toByteArray()));
        assertEquals(expected, call("get_app_signature_md5", null));
    }

    @Test
    public void fileMd5KeepsLeadingZeros() throws Exception {
        // md5("abc\n") is 0bee89b07a248e27c83fc3d5951213c1
        File file = File.createTempFile("md5", ".txt");
        Files.write(file.toPath(), "abc\n".getBytes());
        // The digest starts with 0b, so a conversion through a number that drops leading zeros
        // would give 31 digits instead of 32.
        assertEquals("0bee89b07a248e27c83fc3d5951213c1", call("file_md5", args("filePath", file.getPath())));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void fileSplitChunksConcatenateToTheFile() throws Exception {
        byte[] data = new byte[1050];
        new SecureRandom().nextBytes(data);
        File file = File.createTempFile("split", ".bin");
        Files.write(file.toPath(), data);
        // chunkSize is sent as a string. 1050 bytes at 100 per chunk gives 10 full chunks plus one
        // of 50, so 11 paths in file order.
        List<String> paths = (List<String>) call("file_split", args("filePath", file.getPath(), "chunkSize", "100"));
        assertEquals(11, paths.size());
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (int i = 0; i < paths.size(); i++) {
            byte[] chunk = Files.readAllBytes(new File(paths.get(i)).toPath());
            assertEquals(i < 10 ? 100 : 50, chunk.length);
            joined.write(chunk);
        }
        assertArrayEquals(data, joined.toByteArray());
        // A chunk size larger than the whole file answers null rather than a single chunk.
        assertNull(call("file_split", args("filePath", file.getPath(), "chunkSize", "2000")));
    }
}
