package com.zenletra.sdk.authenticatorservice.compat.entity.params;

import com.zenletra.sdk.authenticatorservice.compat.constants.TagType;
import com.zenletra.sdk.authenticatorservice.compat.entity.tlv.ifaa.TLV;

/**
 * A decoded server request; the subclasses fill tlvRequest.
 */
public class BaseRequestParam {
    /**
     * Must hold a decoded directory before the getters run; they search all of its descendants.
     */
    protected TLV tlvRequest;

    /** The user's token, or null when the request has none. */
    public byte[] getToken() {
        return tlvRequest.getValueByTag(TagType.TAG_TOKEN.getValue());
    }

    /** The server's challenge, or null when the request has none. */
    public byte[] getChallenge() {
        return tlvRequest.getValueByTag(TagType.TAG_CHALLENGE.getValue());
    }
}
