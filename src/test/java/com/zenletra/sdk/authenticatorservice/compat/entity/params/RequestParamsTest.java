/*
 * Builds TLV request bytes and checks that the register, authenticate and deregister parameter
 * classes read each field back and refuse malformed input with AuthenticatorException. It also
 * decodes a register response and checks that the device key's signature covers exactly the KRD it
 * carries. Runs under Robolectric because the response and device key need an application context.
 */
package com.zenletra.sdk.authenticatorservice.compat.entity.params;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.zenletra.sdk.authenticatorservice.compat.constants.TagType;
import com.zenletra.sdk.authenticatorservice.compat.entity.tlv.ifaa.TLV;
import com.zenletra.sdk.authenticatorservice.compat.exception.AuthenticatorException;
import com.zenletra.sdk.authenticatorservice.compat.manager.DeviceManager;
import com.zenletra.sdk.util.DataUtils;

import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestParamsTest {
    private static final byte[] TOKEN = "token-1".getBytes();
    private static final byte[] CHALLENGE = "challenge-1".getBytes();

    /** A request TLV of the given tag whose children are (tag, value) pairs. */
    static byte[] request(TagType root, Object... tagsAndValues) {
        List<TLV> children = new ArrayList<>();
        for (int i = 0; i < tagsAndValues.length; i += 2) {
            TLV child = new TLV(((TagType) tagsAndValues[i]).getValue());
            child.setValue((byte[]) tagsAndValues[i + 1]);
            children.add(child);
        }
        TLV tlv = new TLV(root.getValue());
        tlv.setChildren(children);
        return tlv.encode();
    }

    /**
     * A code of 0 accepts any AuthenticatorException. Passing input fails the test, and an
     * exception of any other type escapes and fails it too.
     */
    private static void assertRefused(int code, ThrowingRunnable parse) {
        try {
            parse.run();
            fail("accepted");
        } catch (AuthenticatorException e) {
            if (code != 0) {
                assertEquals(code, e.getCode());
            }
        }
    }

    interface ThrowingRunnable {
        void run() throws AuthenticatorException;
    }

    @Test
    public void registerRequestParsesBackAndBadOnesRaise1001() throws Exception {
        // The type travels as a little-endian int encoding, so 1 reads back as 1 below.
        RegRequestParam param = new RegRequestParam(request(TagType.TAG_REG_REQUEST,
                TagType.TAG_REG_TYPE, DataUtils.intToLittleEndian(1), TagType.TAG_REG_DATA, new byte[]{7, 8},
                TagType.TAG_TOKEN, TOKEN, TagType.TAG_CHALLENGE, CHALLENGE));
        assertEquals(1, param.getRegType());
        assertArrayEquals(new byte[]{7, 8}, param.getRegData());
        assertArrayEquals(TOKEN, param.getToken());
        assertArrayEquals(CHALLENGE, param.getChallenge());

        // A request tag with no children is refused with 1001.
        assertRefused(1001, () -> new RegRequestParam(request(TagType.TAG_REG_REQUEST)));
        // A wrong root tag is refused with 1001 even though the bytes are valid TLV.
        assertRefused(1001, () -> new RegRequestParam(request(TagType.TAG_TOKEN)));
        // A hand-built byte string is refused with the same code.
        assertRefused(1001, () -> new RegRequestParam(new byte[]{1, 0x10, 9, 0, 0, 0, 1}));
        // Lacking a TAG_REG_TYPE child, either the constructor or getRegType must raise 1001.
        assertRefused(1001, () -> new RegRequestParam(request(TagType.TAG_REG_REQUEST, TagType.TAG_TOKEN, TOKEN)).getRegType());
    }

    @Test
    public void authAndDeregisterRequestsParseBackAndRefuseAShortType() throws Exception {
        AuthRequestParam auth = new AuthRequestParam(request(TagType.TAG_AUTH_REQUEST,
                TagType.TAG_AUTH_TYPE, DataUtils.intToLittleEndian(3), TagType.TAG_AUTH_DATA, new byte[]{5},
                TagType.TAG_TOKEN, TOKEN, TagType.TAG_CHALLENGE, CHALLENGE));
        assertEquals(3, auth.getAuthType());
        assertArrayEquals(new byte[]{5}, auth.getAuthData());
        assertArrayEquals(CHALLENGE, auth.getChallenge());

        UnReqRequestParam dereg = new UnReqRequestParam(request(TagType.TAG_DEREG_REQUEST,
                TagType.TAG_AUTH_TYPE, DataUtils.intToLittleEndian(1), TagType.TAG_DEREG_DATA, new byte[]{6},
                TagType.TAG_TOKEN, TOKEN));
        assertEquals(1, dereg.getAuthType());
        assertArrayEquals(new byte[]{6}, dereg.getDeregData());
        assertArrayEquals(TOKEN, dereg.getToken());
        // A deregister request carries no challenge, so the getter gives null rather than
        // throwing.
        assertNull(dereg.getChallenge());

        // A type value shorter than the int encoding must be refused; the code is left unchecked
        // here, unlike the 1001 cases.
        assertRefused(0, () -> new AuthRequestParam(request(TagType.TAG_AUTH_REQUEST, TagType.TAG_AUTH_TYPE, new byte[]{3, 0})).getAuthType());
        assertRefused(0, () -> new UnReqRequestParam(request(TagType.TAG_DEREG_REQUEST, TagType.TAG_AUTH_TYPE, new byte[]{1, 0})).getAuthType());
        assertRefused(1001, () -> new AuthRequestParam(new byte[]{2, 0x10, 1}));
        // A deregister request with no children is refused, whatever the code.
        assertRefused(0, () -> new UnReqRequestParam(request(TagType.TAG_DEREG_REQUEST)));
    }

    @Test
    public void registerResponseIsSignedByTheDeviceKeyOverTheKrd() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RegRequestParam request = new RegRequestParam(request(TagType.TAG_REG_REQUEST,
                TagType.TAG_REG_TYPE, DataUtils.intToLittleEndian(1), TagType.TAG_REG_DATA, new byte[]{1},
                TagType.TAG_TOKEN, TOKEN, TagType.TAG_CHALLENGE, CHALLENGE));
        TLV response = new TLV();
        // The response's own encoding is decoded into a TLV so each child can be looked up by tag.
        response.decode(new RegResponseParam(context, request).genResponseEncode());
        // A directory here means the decoded TLV holds child tags rather than a single value.
        assertTrue(response.isDirectory());
        byte[] krd = response.getValueByTag(TagType.TAG_KRD.getValue());
        assertArrayEquals(TOKEN, response.getValueByTag(TagType.TAG_TOKEN.getValue()));
        assertArrayEquals(CHALLENGE, response.getValueByTag(TagType.TAG_CHALLENGE.getValue()));
        // The device id comes from DeviceManager for the same context, so the test compares it
        // against that source.
        assertArrayEquals(DeviceManager.getDeviceId(context), response.getValueByTag(TagType.TAG_DEVICE_ID.getValue()));
        assertEquals(65, response.getValueByTag(TagType.TAG_PUBKEY.getValue()).length);
        byte[] sign = response.getValueByTag(TagType.TAG_SIGNATURE.getValue());

        // The signature is over the KRD bytes alone and verifies with DeviceManager's public key.
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(DeviceManager.getPublicKey());
        verifier.update(krd);
        assertTrue(verifier.verify(sign));
        // Flipping the lowest bit of the last KRD byte must break verification, showing the
        // signature covers the KRD through its final byte.
        krd[krd.length - 1] ^= 1;
        verifier.initVerify(DeviceManager.getPublicKey());
        verifier.update(krd);
        assertFalse(verifier.verify(sign));
    }
}
