/*
 * Checks FlutterLibAostarsmPlugin's SM2, SM3 and SM4 calls on the flutter_lib_aostarsm channel,
 * each sent and answered through FlutterTestHost. The method names differ from the core plugin's
 * (sm4_ecb_*, and sm4_cbc_ENCRYPT with that casing), and a bad or missing argument is expected to
 * answer an empty string.
 */
package com.zp.flutter_lib_aostarsm;

import static com.zp.flutter.FlutterTestHost.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zp.flutter.FlutterTestHost;
import com.zp.flutter_lib_aostarsm.sm2.SM2KeyExchanger;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlutterLibAostarsmPluginTest {
    private static final String CHANNEL = "flutter_lib_aostarsm";
    private final FlutterTestHost host = new FlutterTestHost(new FlutterLibAostarsmPlugin());

    private Object call(String method, Object arguments) throws Exception {
        return host.call(CHANNEL, method, arguments);
    }

    @Test
    public void platformVersionAndSm3() throws Exception {
        assertEquals("Android 15", call("getPlatformVersion", null));
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", call("sm3_encrypt", args("content", "abc")));
        // Empty content answers an empty string, not the digest of zero bytes.
        assertEquals("", call("sm3_encrypt", args("content", "")));
    }

    @Test
    public void sm2EncryptThenDecrypt() throws Exception {
        String[] keys = FlutterTestHost.sm2KeyPair();
        String publicKey = keys[0];
        String cipher = (String) call("sm2_encrypt", args("content", "你好 sm2", "key", publicKey));
        assertTrue(cipher.length() > 0);
        assertEquals("你好 sm2", call("sm2_decrypt", args("content", cipher, "key", keys[1])));
        // keys[0].substring(2, 66) is the public point's x coordinate in hex, a 64-digit value
        // that is not the private key. With it, or with no key at all, decryption answers an empty
        // string.
        assertEquals("", call("sm2_decrypt", args("content", cipher, "key", keys[0].substring(2, 66))));
        assertEquals("", call("sm2_decrypt", args("content", cipher)));
        // the key exchanger that encrypts also decrypts, with the private key
        SM2KeyExchanger exchanger = (SM2KeyExchanger) KeyExchangers.SM2.supplier.get();
        // The supplier's exchanger decrypts the plugin's sm2_encrypt output exactly as it was
        // answered, so the two share one ciphertext format.
        exchanger.setPrivateKey(keys[1]);
        assertEquals("你好 sm2", exchanger.decrypt(cipher));
    }

    @Test
    public void sm4EcbRoundTrip() throws Exception {
        String key = "0123456789abcdeffedcba9876543210";
        String cipher = (String) call("sm4_ecb_encrypt", args("content", "abc", "key", key));
        assertEquals("abc", call("sm4_ecb_decrypt", args("content", cipher, "key", key)));
        // Dropping the first two characters breaks the ciphertext, which answers an empty string
        // rather than garbled text.
        assertEquals("", call("sm4_ecb_decrypt", args("content", cipher.substring(2), "key", key)));
    }

    @Test
    public void sm4CbcRoundTrip() throws Exception {
        String key = "0123456789abcdeffedcba9876543210";
        String iv = "00112233445566778899aabbccddeeff";
        String cipher = (String) call("sm4_cbc_ENCRYPT", args("content", "hello cbc", "key", key, "ivHex", iv));
        assertEquals("hello cbc", call("sm4_cbc_decrypt", args("content", cipher, "key", key, "ivHex", iv)));
        // An IV of 2 bytes instead of 16 answers an empty string.
        assertEquals("", call("sm4_cbc_ENCRYPT", args("content", "hello cbc", "key", key, "ivHex", "0011")));
    }
}
