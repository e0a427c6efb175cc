/*
 * Turns a Java public key into fixed-size raw bytes chosen by the encoding number: a 65-byte
 * uncompressed P-256 point or a 256-byte RSA modulus, each number right-aligned and zero-padded by
 * copyUnsigned.
 */
package com.zenletra.sdk.authenticatorservice.compat.entity.base;

import com.zenletra.sdk.authenticatorservice.compat.constants.PubkeyEncodeType;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;

/**
 * A user public key in the raw encodings the server reads: the uncompressed X9.62 point
 * (04 || X || Y) for P-256, the modulus for RSA-2048.
 */
public class IFAAPubkey {
    private final PublicKey publicKey;

    public IFAAPubkey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public byte[] getEncoded(int pubkeyEncodeAlg) {
        if (pubkeyEncodeAlg == PubkeyEncodeType.KEY_ENCODE_ALG_ECC_NISTP256R1_X962_RAW.getValue()) {
            ECPublicKey key = (ECPublicKey) publicKey;
            byte[] point = new byte[65];
            point[0] = 0x04;
            copyUnsigned(key.getW().getAffineX(), point, 1, 32);
            copyUnsigned(key.getW().getAffineY(), point, 33, 32);
            return point;
        }
        byte[] modulus = new byte[256];
        copyUnsigned(((RSAPublicKey) publicKey).getModulus(), modulus, 0, 256);
        return modulus;
    }

    private static void copyUnsigned(BigInteger value, byte[] out, int offset, int size) {
        byte[] bytes = value.toByteArray();
        // toByteArray is two's complement, so a 256-bit X can come as 33 bytes with a leading zero
        // sign byte, and skip drops it (33 - 32 = 1); a 31-byte value gets skip 0 and lands at
        // offset + 1, leaving one leading zero.
        int skip = Math.max(0, bytes.length - size);
        System.arraycopy(bytes, skip, out, offset + size - (bytes.length - skip), bytes.length - skip);
    }
}
