/*
 * Decrypts SM2 ciphertext on the sm2p256v1 curve with a hex private key and returns the plaintext
 * as UTF-8 text. The curve parameters are built once per instance, and every call creates its own
 * engine, so calls share only those parameters. A bad key or bad ciphertext surfaces as one of
 * this package's checked exceptions, not as a library exception.
 */
package com.aldenex.smcrypto;

import com.aldenex.smcrypto.exception.InvalidCryptoDataException;
import com.aldenex.smcrypto.exception.InvalidKeyException;
import com.aldenex.smcrypto.util.ByteUtils;

import java.math.BigInteger;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;

/**
 * SM2解密机：曲线 sm2p256v1，密文为十六进制的 C1C2C3。
 *
 */
public class Sm2Utils {

    /**
     * Curve, base point, order, cofactor and seed; the order n also bounds which private keys are
     * valid.
     */
    private final ECDomainParameters domainParameters;

    public Sm2Utils() {
        X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
        domainParameters = new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH(), x9.getSeed());
    }

    /**
     * 解密为字符串。
     *
     * @param privateKeyHex 十六进制私钥。
     * @param cryptoData    十六进制密文。
     * @return 原文。
     */
    public String decryptToText(String privateKeyHex, String cryptoData) throws InvalidKeyException, InvalidCryptoDataException {
        byte[] keyBytes = ByteUtils.hexToBytes(privateKeyHex);
        // Unreadable hex becomes zero, so it fails the same range check as a zero key.
        BigInteger d = keyBytes == null ? BigInteger.ZERO : new BigInteger(1, keyBytes);
        // d must lie in 1..n-1; a zero value, or any value of at least n, is rejected before the
        // engine is created.
        if (d.signum() == 0 || d.compareTo(domainParameters.getN()) >= 0) {
            throw new InvalidKeyException("[SM2:decryptToText]invalid privateKey");
        }
        byte[] cryptoBytes = ByteUtils.hexToBytes(cryptoData);
        if (cryptoBytes == null) {
            throw new InvalidCryptoDataException("[SM2:decryptToText]invalid cryptoData");
        }
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C2C3);
        engine.init(false, new ECPrivateKeyParameters(d, domainParameters));
        try {
            return ByteUtils.bytesToString(engine.processBlock(cryptoBytes, 0, cryptoBytes.length));
        } catch (InvalidCipherTextException | IllegalArgumentException e) {
            throw new InvalidCryptoDataException("[SM2:decryptToText]invalid cryptoData");
        }
    }
}
