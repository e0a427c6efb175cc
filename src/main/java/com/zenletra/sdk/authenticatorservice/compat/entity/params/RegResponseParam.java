/*
 * Builds the signed registration response for a decoded registration request. The constructor
 * gathers every field up front: the token and challenge from the request, the device id, the
 * current authenticator version, type and info, and a newly generated user key pair whose public
 * half is encoded into the response. genResponseEncode then assembles these into a KRD TLV, signs
 * its encoded value with the device key, and wraps data, signature and algorithm in one response
 * TLV. Fields are raw byte arrays ready to drop into TLV values, with integers stored
 * little-endian.
 */
package com.zenletra.sdk.authenticatorservice.compat.entity.params;

import android.content.Context;
import android.os.Build;

import com.zenletra.sdk.authenticatorservice.compat.constants.KeyType;
import com.zenletra.sdk.authenticatorservice.compat.constants.PubkeyEncodeType;
import com.zenletra.sdk.authenticatorservice.compat.constants.SecureLevel;
import com.zenletra.sdk.authenticatorservice.compat.constants.SignAlgType;
import com.zenletra.sdk.authenticatorservice.compat.constants.TagType;
import com.zenletra.sdk.authenticatorservice.compat.entity.base.IFAAPubkey;
import com.zenletra.sdk.authenticatorservice.compat.entity.tlv.ifaa.TLV;
import com.zenletra.sdk.authenticatorservice.compat.exception.AuthenticatorException;
import com.zenletra.sdk.authenticatorservice.compat.manager.AuthInfoManager;
import com.zenletra.sdk.authenticatorservice.compat.manager.DeviceManager;
import com.zenletra.sdk.authenticatorservice.compat.manager.UserManager;
import com.zenletra.sdk.util.DataUtils;

import java.security.KeyPair;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

public class RegResponseParam {

    private byte[] userToken;
    private byte[] authVersion;
    private byte[] pubkeyAlgEncode;
    @SuppressWarnings("FieldCanBeLocal")
    private byte[] ifaaPubkey;
    private byte[] keyType;
    private byte[] challenge;
    private byte[] deviceId;
    private byte[] regType;
    private byte[] regInfo;
    private byte[] signAlgorithm;
    /**
     * Filled by doSignature, so it stays null until genResponseEncode has run the signing step.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private byte[] sign;
    private byte[] level;

    /**
     * Throws code 1002 when key generation fails or yields an unsupported algorithm; the key pair
     * is generated for the request token through UserManager.
     */
    public RegResponseParam(Context context, RegRequestParam regRequestParam) throws AuthenticatorException {

        userToken = regRequestParam.getToken();

        challenge = regRequestParam.getChallenge();
        deviceId = DeviceManager.getDeviceId(context);

        authVersion = AuthInfoManager.getInstance().getAuthVersion();
        regType = DataUtils.intToLittleEndian(AuthInfoManager.getInstance().getCurrentAuthType());
        regInfo = AuthInfoManager.getInstance().getCurrentAuthInfo();

        //create key pair for authentication
        KeyPair key;
        try {
            KeyType userKeyType = KeyType.KEY_RSA2048;
            // An ECDSA-256 key is requested from API 23 upward; older devices fall back to RSA
            // 2048.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                userKeyType = KeyType.KEY_ECDSA256;
            }
            key = UserManager.genKeyPair(regRequestParam.getToken(), userKeyType);
        } catch (Exception e) {
            throw new AuthenticatorException(1002,
                    "generate user key pair failed." + e.getMessage());
        }
        PublicKey publicKey = key.getPublic();
        IFAAPubkey ifaaPubkey = new IFAAPubkey(publicKey);
        int pubkeyEncodeAlg;
        // Key type and encoding follow the algorithm the generated key actually reports rather
        // than the requested type, so an RSA fallback is still described as RSA.
        if (publicKey.getAlgorithm().equals("EC")) {
            keyType = DataUtils.intToLittleEndian(KeyType.KEY_ECDSA256.getValue());
            pubkeyEncodeAlg = PubkeyEncodeType.KEY_ENCODE_ALG_ECC_NISTP256R1_X962_RAW.getValue();
        } else if (publicKey.getAlgorithm().equals("RSA")) {
            keyType = DataUtils.intToLittleEndian(KeyType.KEY_RSA2048.getValue());
            pubkeyEncodeAlg = PubkeyEncodeType.KEY_ENCODE_ALG_RSA_2048_PSS_RAW.getValue();
        } else {
            throw new AuthenticatorException(1002,
                    "KeyType " + publicKey.getAlgorithm() + " not support.");
        }

        pubkeyAlgEncode = DataUtils.intToLittleEndian(pubkeyEncodeAlg);
        // The field is qualified with this because the local IFAAPubkey in this constructor shares
        // its name.
        this.ifaaPubkey = ifaaPubkey.getEncoded(pubkeyEncodeAlg);


        // The security level is fixed to the per-device keystore value regardless of which key
        // type was made.
        level = DataUtils.intToLittleEndian(SecureLevel.IFAA_SECURE_LEVEL.SECURITY_LEVEL_KEYSTORE_PER_DEVICE.getValue());

    }

    /**
     * Order matters: the KRD must be built and its encoded value signed before genSignAlgTlv and
     * genSignTlv read signAlgorithm and sign, which are unset until doSignature runs.
     */
    public byte[] genResponseEncode() throws AuthenticatorException {
        TLV krdTLV = genKrdTlv();
        doSignature(krdTLV.encodeValue());
        TLV signAlgTLV = genSignAlgTlv();
        TLV signTLV = genSignTlv();
        TLV regResTLV = genRegResTlv(krdTLV, signAlgTLV, signTLV);
        return regResTLV.encode();
    }

    /**
     * A missing device key yields code 1003 before any work, and any exception while choosing or
     * signing becomes 1004. The algorithm tag comes from a substring match on the device key's
     * algorithm name, and the same name is passed to signData.
     */
    private void doSignature(byte[] signData) throws AuthenticatorException {

        if (!DeviceManager.isDeviceKeyExist()) {
            throw new AuthenticatorException(1003, "Device key not initialized");
        }
        try {
            String keyAlg = DeviceManager.getKeyAlgorithm();
            if (keyAlg.contains("EC")) {
                signAlgorithm = DataUtils.intToLittleEndian(SignAlgType.SIGN_ALG_ECDSA_SHA256_RAW.getValue());
            } else if (keyAlg.contains("RSA")) {
                signAlgorithm = DataUtils.intToLittleEndian(SignAlgType.SIGN_ALG_RSA_SHA256_RAW.getValue());
            }
            sign = DeviceManager.signData(keyAlg, signData);
        } catch (Exception e) {
            throw new AuthenticatorException(1004, e);
        }
    }

    /**
     * Ten children are added in a fixed order. The final setValue caches the concatenated child
     * encoding as the KRD's own value, which is the exact byte string doSignature signs.
     */
    private TLV genKrdTlv() {

        List<TLV> krdChildren = new ArrayList<>();
        TLV authVersionTlv = new TLV(TagType.TAG_AUTH_VERSION.getValue());
        authVersionTlv.setValue(authVersion);
        krdChildren.add(authVersionTlv);

        TLV tokenTlv = new TLV(TagType.TAG_TOKEN.getValue());
        tokenTlv.setValue(userToken);
        krdChildren.add(tokenTlv);

        TLV pubkeyAlgEncodeTlv = new TLV(TagType.TAG_PUB_ALG_ENCODE.getValue());
        pubkeyAlgEncodeTlv.setValue(pubkeyAlgEncode);
        krdChildren.add(pubkeyAlgEncodeTlv);

        TLV pubkeyTlv = new TLV(TagType.TAG_PUBKEY.getValue());
        pubkeyTlv.setValue(ifaaPubkey);
        krdChildren.add(pubkeyTlv);

        TLV keyTypeTlv = new TLV(TagType.TAG_KEY_TYPE.getValue());
        keyTypeTlv.setValue(keyType);
        krdChildren.add(keyTypeTlv);

        TLV challengeTlv = new TLV(TagType.TAG_CHALLENGE.getValue());
        challengeTlv.setValue(challenge);
        krdChildren.add(challengeTlv);

        TLV deviceIdTlv = new TLV(TagType.TAG_DEVICE_ID.getValue());
        deviceIdTlv.setValue(deviceId);
        krdChildren.add(deviceIdTlv);

        TLV regTypeTlv = new TLV(TagType.TAG_REG_TYPE.getValue());
        regTypeTlv.setValue(regType);
        krdChildren.add(regTypeTlv);

        TLV regInfoTlv = new TLV(TagType.TAG_REGINFO.getValue());
        regInfoTlv.setValue(regInfo);
        krdChildren.add(regInfoTlv);

        TLV levelTLV = new TLV(TagType.TAG_LEVEL.getValue());
        levelTLV.setValue(level);
        krdChildren.add(levelTLV);

        TLV krdTlv = new TLV(TagType.TAG_KRD.getValue());
        krdTlv.setChildren(krdChildren);
        krdTlv.setValue(krdTlv.encodeValue());

        return krdTlv;
    }

    private TLV genSignAlgTlv() {
        TLV signAlgTlv = new TLV(TagType.TAG_SIGN_ALGORITHM.getValue());
        signAlgTlv.setValue(signAlgorithm);
        return signAlgTlv;
    }

    private TLV genSignTlv() {
        TLV signTlv = new TLV(TagType.TAG_SIGNATURE.getValue());
        signTlv.setValue(sign);
        return signTlv;
    }

    /**
     * The response lists the KRD, then the signature, then the sign algorithm, which differs from
     * the order in which they are created. Its value is cached from the children as in genKrdTlv.
     */
    private TLV genRegResTlv(TLV krdTlv, TLV signAlgTlv, TLV signTlv) {
        List<TLV> regResChildren = new ArrayList<>();
        regResChildren.add(krdTlv);
        regResChildren.add(signTlv);
        regResChildren.add(signAlgTlv);
        TLV regResTlv = new TLV(TagType.TAG_REG_RESPONSE.getValue());
        regResTlv.setChildren(regResChildren);
        regResTlv.setValue(regResTlv.encodeValue());
        return regResTlv;
    }

}
