/*
 * Parses a registration request into a TLV directory stored in the inherited tlvRequest and reads
 * the registration type and payload from it. Construction validates the shape, after which the
 * getters look up child tags; every failure raised in this class carries code 1001.
 */
package com.zenletra.sdk.authenticatorservice.compat.entity.params;

import com.zenletra.sdk.authenticatorservice.compat.constants.TagType;
import com.zenletra.sdk.authenticatorservice.compat.entity.tlv.ifaa.TLV;
import com.zenletra.sdk.authenticatorservice.compat.exception.AuthenticatorException;
import com.zenletra.sdk.authenticatorservice.compat.exception.TLVException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RegRequestParam extends BaseRequestParam {

    /**
     * Rejects input that decodes to an empty value or to a leaf TLV rather than a directory,
     * clearing tlvRequest before throwing.
     */
    public RegRequestParam(byte[] regRequestBytes) throws AuthenticatorException {
        tlvRequest = new TLV();
        try {
            tlvRequest.decode(regRequestBytes);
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
            throw new AuthenticatorException(1001, "regRequest is null");
        }

    }

    public short getRegType() throws AuthenticatorException {
        byte[] regTypeData = tlvRequest.getValueByTag(TagType.TAG_REG_TYPE.getValue());
        if (regTypeData == null) {
            throw new AuthenticatorException(1001, "Failed to read TAG_REG_TYPE");
        }
        if (regTypeData.length != 4) {
            throw new AuthenticatorException(1001, "Unsupported data length " + regTypeData.length);
        }
        // The four-byte value is read as a little-endian short from its first two bytes, so 01 00
        // 00 00 gives 1 and the upper two bytes are ignored.
        ByteBuffer buf = ByteBuffer.wrap(regTypeData);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        return buf.getShort();
    }

    public byte[] getRegData() throws AuthenticatorException {
        byte[] regData = tlvRequest.getValueByTag(TagType.TAG_REG_DATA.getValue());
        if (regData == null) {
            throw new AuthenticatorException(1001, "Failed to read TAG_REG_DATA");
        }
        return regData;
    }
}
