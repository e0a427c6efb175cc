/*
 * Encrypts and decrypts text with SM4 in ECB or CBC mode, with hex in and hex out. The nested
 * classes only build a cipher and its parameters. encrypt and decrypt validate the input, and
 * process wraps the cipher in PKCS7 padding, runs it and trims the result. Every call builds a
 * fresh engine, so no cipher state carries over between calls. Failures surface as the package's
 * three checked exceptions.
 */
package com.aldenex.smcrypto;

import com.aldenex.smcrypto.exception.InvalidCryptoDataException;
import com.aldenex.smcrypto.exception.InvalidKeyException;
import com.aldenex.smcrypto.exception.InvalidSourceDataException;
import com.aldenex.smcrypto.util.ByteUtils;
import com.aldenex.smcrypto.util.StringUtils;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * SM4加密机：128 位密钥与 IV 以十六进制传入，PKCS7 填充，密文为十六进制。
 *
 */
public class Sm4Utils {

    /**
     * The SM4 block length in bytes, which is also the required key and IV length, so both need
     * exactly 32 hex characters.
     */
    private static final int BLOCK_SIZE = 16;

    /**
     * ECB模式。
     */
    public static class ECB {

        public static String encryptFromText(String sourceData, String keyHex) throws InvalidSourceDataException, InvalidKeyException {
            return encrypt(new SM4Engine(), sourceData, key(keyHex));
        }

        public static String decryptToText(String cryptoData, String keyHex) throws InvalidKeyException, InvalidCryptoDataException {
            return decrypt(new SM4Engine(), cryptoData, key(keyHex));
        }
    }

    /**
     * CBC模式。
     */
    public static class CBC {

        public static String encryptFromText(String sourceData, String keyHex, String ivHex) throws InvalidSourceDataException, InvalidKeyException {
            // Wraps a new SM4Engine in CBC. The key is checked before the IV, so when both are
            // bad, the key is the one reported.
            return encrypt(CBCBlockCipher.newInstance(new SM4Engine()), sourceData, withIv(keyHex, ivHex));
        }

        public static String decryptToText(String cryptoData, String keyHex, String ivHex) throws InvalidKeyException, InvalidCryptoDataException {
            return decrypt(CBCBlockCipher.newInstance(new SM4Engine()), cryptoData, withIv(keyHex, ivHex));
        }
    }

    private static KeyParameter key(String keyHex) throws InvalidKeyException {
        return new KeyParameter(block(keyHex, "key"));
    }

    private static ParametersWithIV withIv(String keyHex, String ivHex) throws InvalidKeyException {
        return new ParametersWithIV(key(keyHex), block(ivHex, "iv"));
    }

    /**
     * Throws InvalidKeyException for an IV as well; the message names which value failed.
     */
    private static byte[] block(String hex, String name) throws InvalidKeyException {
        byte[] bytes = ByteUtils.hexToBytes(hex);
        if (bytes == null || bytes.length != BLOCK_SIZE) {
            throw new InvalidKeyException("[SM4]invalid " + name);
        }
        return bytes;
    }

    private static String encrypt(BlockCipher mode, String sourceData, CipherParameters params) throws InvalidSourceDataException {
        // Null or empty text is refused; text of only whitespace is accepted.
        if (StringUtils.isEmpty(sourceData)) {
            throw new InvalidSourceDataException("[SM4:encrypt]invalid sourceData");
        }
        try {
            // The text becomes UTF-8 bytes. For example, the 5 bytes of "hello" pad to one 16-byte
            // block, giving 32 hex characters, while a 16-byte input gains a full pad block,
            // giving 64.
            return ByteUtils.bytesToHex(process(mode, true, params, ByteUtils.stringToBytes(sourceData)));
        } catch (InvalidCipherTextException e) {
            throw new InvalidSourceDataException("[SM4:encrypt]invalid sourceData", e);
        }
    }

    private static String decrypt(BlockCipher mode, String cryptoData, CipherParameters params) throws InvalidCryptoDataException {
        byte[] cryptoBytes = ByteUtils.hexToBytes(cryptoData);
        // Ciphertext must be whole blocks. Empty hex comes back null from hexToBytes and is
        // refused here too.
        if (cryptoBytes == null || cryptoBytes.length % BLOCK_SIZE != 0) {
            throw new InvalidCryptoDataException("[SM4:decrypt]invalid cryptoData");
        }
        try {
            // The plaintext bytes are read as UTF-8. A final pad block that does not check out
            // raises InvalidCipherTextException, which is caught below.
            return ByteUtils.bytesToString(process(mode, false, params, cryptoBytes));
        } catch (InvalidCipherTextException e) {
            throw new InvalidCryptoDataException("[SM4:decrypt]invalid cryptoData", e);
        }
    }

    private static byte[] process(BlockCipher mode, boolean forEncryption, CipherParameters params, byte[] input) throws InvalidCipherTextException {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(mode, new PKCS7Padding());
        cipher.init(forEncryption, params);
        // getOutputSize gives an upper bound; when decrypting, doFinal strips the padding, so the
        // real length is smaller.
        byte[] output = new byte[cipher.getOutputSize(input.length)];
        int length = cipher.processBytes(input, 0, input.length, output, 0);
        length += cipher.doFinal(output, length);
        // Copies out only the bytes written; for example, a 16-byte buffer holding a decrypted
        // 5-byte plaintext yields 5 bytes.
        byte[] result = new byte[length];
        System.arraycopy(output, 0, result, 0, length);
        return result;
    }
}
