/*
 * Parses an incoming authentication request from raw bytes into a TLV directory held in the
 * inherited tlvRequest, then exposes typed reads of its child entries. Both getters look up tags
 * in that decoded tree, so the constructor must succeed before either is used.
 */
package com.zenletra.sdk.authenticatorservice.compat.entity.params;

import com.zenletra.sdk.authenticatorservice.compat.constants.TagType;
import com.zenletra.sdk.authenticatorservice.compat.entity.tlv.ifaa.TLV;
import com.zenletra.sdk.authenticatorservice.compat.exception.AuthenticatorException;
import com.zenletra.sdk.authenticatorservice.compat.exception.TLVException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AuthRequestParam extends BaseRequestParam {

    /**
     * Decode errors become code 1001. A result with zero length, an empty value, or one that is
     * not a directory is refused, so the getters only run against a non-empty container.
     */
    public AuthRequestParam(byte[] authRequestBytes) throws AuthenticatorException {
        tlvRequest = new TLV();
        try {
            tlvRequest.decode(authRequestBytes);
        } catch (TLVException e) {
            e.printStackTrace();
            throw new AuthenticatorException(1001, e);
        }
        if (
                tlvRequest.getLength() == 0 ||
                        tlvRequest.getValue().length == 0 ||
                        !tlvRequest.isDirectory()
        ) {
            tlvRequest = null;
            throw new AuthenticatorException("authRequest is null");
        }

    }

    public short getAuthType() throws AuthenticatorException {
        byte[] authTypeData = tlvRequest.getValueByTag(TagType.TAG_AUTH_TYPE.getValue());
        if (authTypeData == null) {
            throw new AuthenticatorException("Failed to read TAG_AUTH_TYPE");
        }
        if (authTypeData.length != 4) {
            throw new AuthenticatorException("Unsupported data length " + authTypeData.length);
        }
        // Exactly four bytes are required, but only the first two are read as a little-endian
        // short; for example 03 00 00 00 yields 3.
        ByteBuffer buf = ByteBuffer.wrap(authTypeData);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        return buf.getShort();
    }

    public byte[] getAuthData() throws AuthenticatorException {
        byte[] authData = tlvRequest.getValueByTag(TagType.TAG_AUTH_DATA.getValue());
        if (authData == null) {
            throw new AuthenticatorException("Failed to read TAG_AUTH_DATA");
        }
        return authData;
    }

}
