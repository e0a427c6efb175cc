/*
 * Checks the library's Sm3Digest against Bouncy Castle's SM3Digest for each input length from 0 to
 * 200 bytes, which crosses each padding edge and spans several blocks.
 */
package com.aldenex.smcrypto;

import static org.junit.Assert.assertArrayEquals;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.junit.Test;

public class SmCryptoTest {

    @Test
    public void sm3DigestMatchesAcrossBlockBoundaries() {
        // lengths around the 55/56/64-byte padding edges and several blocks
        for (int length = 0; length <= 200; length++) {
            byte[] source = new byte[length];
            for (int i = 0; i < length; i++) {
                // A fixed pattern, so a failing length gives the same bytes on every run.
                source[i] = (byte) (i * 31 + 7);
            }
            SM3Digest reference = new SM3Digest();
            reference.update(source, 0, length);
            byte[] expected = new byte[32];
            reference.doFinal(expected, 0);
            assertArrayEquals("length " + length, expected, new Sm3Digest().digest(source));
        }
    }
}
