/*
 * SM2 public-key encryption on the sm2p256v1 curve, with keys and ciphertext as hex strings. The
 * constructor builds the curve's domain parameters once. setPublicKey must run before encrypt and
 * setPrivateKey before decrypt, because each call builds a new SM2Engine from the stored key.
 */
package com.zp.flutter_lib_aostarsm.sm2;

import cn.solvelia.crypto.exchanger.KeyExchanger;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.math.ec.ECPoint;

public class SM2KeyExchanger implements KeyExchanger {

    /**
     * 承载点运算的所有参数.
     */
    private final ECDomainParameters domainParameters;

    /**
     * 编码工具.
     */
    private final HexEncoderUtils encoder = new HexEncoderUtils();
    /**
     * Supplies the per-message random value, so encrypting the same text twice gives different
     * ciphertexts.
     */
    private final SecureRandom random = new SecureRandom();

    private AsymmetricKeyParameter publicKey;
    private AsymmetricKeyParameter privateKey;


    /**
     * GM.NamedCurves中有对应的命名列表.
     *
     * @see org.bouncycastle.asn1.gm.GMNamedCurves
     */
    private static final String CURVE_NAME = "sm2p256v1";


    public SM2KeyExchanger() {

        X9ECParameters bcX9ECParameters = GMNamedCurves.getByName(CURVE_NAME);
        domainParameters = new ECDomainParameters(
                bcX9ECParameters.getCurve(),
                bcX9ECParameters.getG(),
                bcX9ECParameters.getN(),
                bcX9ECParameters.getH(),
                bcX9ECParameters.getSeed()
        );
    }

    @Override
    public void setPublicKey(String publicKeyString) {
        //点运算.基于Domain转化，使用某个准备好的公钥.这个公钥字符串将来用于定点.
        ECPoint pubECPoint = domainParameters.getCurve().decodePoint(encoder.decode(publicKeyString));
        // The hex must be an encoded curve point: 04 plus X and Y is 130 hex chars, and 02 or 03
        // plus X is 66.
        publicKey = new ECPublicKeyParameters(pubECPoint, domainParameters);
    }

    /**
     * 设置私钥（十六进制），解密的时候使用。
     */
    public void setPrivateKey(String privateKeyString) {
        // Signum 1 reads the bytes as positive even when the first byte is 0x80 or above.
        privateKey = new ECPrivateKeyParameters(new BigInteger(1, encoder.decode(privateKeyString)), domainParameters);
    }

    @Override
    public String encrypt(String message) {
        try {
            // This call and new String in decrypt both use the platform default charset.
            byte[] messageBytes = message.getBytes();

            SM2Engine sm2Engine = new SM2Engine();
            sm2Engine.init(true, new ParametersWithRandom(publicKey, random));

            // Output holds a 65-byte point, a 32-byte SM3 digest and a body as long as the
            // message: "abc" gives 100 bytes, 200 hex chars.
            byte[] encryptedBytes = sm2Engine.processBlock(messageBytes, 0, messageBytes.length);

            return encoder.encode(encryptedBytes);
        } catch (InvalidCipherTextException e) {
            throw new SecurityException(e);
        }

    }

    @Override
    public String decrypt(String encryptedMessage) {
        try {
            byte[] messageBytes = encoder.decode(encryptedMessage);


            SM2Engine sm2Engine = new SM2Engine();
            sm2Engine.init(false, privateKey);

            byte[] encryptedBytes = sm2Engine.processBlock(messageBytes, 0, messageBytes.length);

            return new String(encryptedBytes);
        } catch (InvalidCipherTextException e) {
            throw new SecurityException(e);
        }

    }

}
