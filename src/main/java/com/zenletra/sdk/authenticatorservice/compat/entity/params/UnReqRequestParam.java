/*
 * Parses a deregistration request into a TLV directory kept in the inherited tlvRequest and reads
 * the authenticator type and deregistration payload from it. Unlike the other request parsers, it
 * wraps the input in ByteArray and uses that decode overload. The getters only work after the
 * constructor has validated the tree.
 */
package com.zenletra.sdk.authenticatorservice.compat.entity.params;

import com.zenletra.sdk.authenticatorservice.compat.constants.TagType;
import com.zenletra.sdk.authenticatorservice.compat.entity.tlv.ifaa.TLV;
import com.zenletra.sdk.authenticatorservice.compat.exception.AuthenticatorException;
import com.zenletra.sdk.authenticatorservice.compat.exception.TLVException;
import com.zenletra.sdk.util.ByteArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UnReqRequestParam extends BaseRequestParam {

    /**
     * A decode error becomes code 1001, while an empty or non-directory result throws a
     * message-only exception after clearing tlvRequest.
     */
    public UnReqRequestParam(byte[] unRegRequestBytes) throws AuthenticatorException {
        ByteArray unRegRequest = ByteArray.wrap(unRegRequestBytes);
        tlvRequest = new TLV();
        try {
            tlvRequest.decode(unRegRequest);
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
            throw new AuthenticatorException("unRegRequest is null");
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
        // Demands four bytes yet reads only the first two as a little-endian short; 05 00 00 00
        // gives 5.
        ByteBuffer buf = ByteBuffer.wrap(authTypeData);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        return buf.getShort();
    }

    public byte[] getDeregData() throws AuthenticatorException {
        // Returns the raw TAG_DEREG_DATA bytes unchanged; an absent tag throws rather than
        // returning null.
        byte[] regData = tlvRequest.getValueByTag(TagType.TAG_DEREG_DATA.getValue());
        if (regData == null) {
            throw new AuthenticatorException("Failed to read TAG_DEREG_DATA");
        }
        return regData;
    }

}
