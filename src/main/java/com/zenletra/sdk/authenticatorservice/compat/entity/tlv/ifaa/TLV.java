package com.zenletra.sdk.authenticatorservice.compat.entity.tlv.ifaa;

import com.zenletra.sdk.authenticatorservice.compat.constants.TagType;
import com.zenletra.sdk.authenticatorservice.compat.exception.TLVException;
import com.zenletra.sdk.util.ByteArray;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * A tag-length-value tree. Layout, little-endian like the rest of the authenticator's ints: a
 * 2-byte tag, a 4-byte length, then the value. A tag with TagType.DIRECTORY set holds child TLVs
 * one after another in its value.
 */
public class TLV {
    /**
     * A 2-byte tag plus a 4-byte length.
     */
    private static final int HEADER = 6;

    private short tag;
    private byte[] value;
    private List<TLV> children;

    public TLV() {
    }

    public TLV(short tag) {
        this.tag = tag;
    }

    /** A TLV that holds the value itself. */
    public TLV(short tag, byte[] value) {
        this.tag = tag;
        this.value = value;
    }

    public void decode(ByteArray bytes) throws TLVException {
        decode(bytes.toBytes());
    }

    /** Reads exactly one TLV (and, for a directory, its children) from the whole of bytes. */
    public void decode(byte[] bytes) throws TLVException {
        // A zero-length value is allowed, so 6 bytes is the smallest TLV.
        if (bytes == null || bytes.length < HEADER) {
            throw new TLVException("TLV shorter than its header");
        }
        ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        tag = buf.getShort();
        int length = buf.getInt();
        // The whole array must be this one TLV: trailing or missing bytes are rejected. Example:
        // tag 0x0002 with length 3 needs exactly 9 bytes.
        if (length < 0 || length != bytes.length - HEADER) {
            throw new TLVException("TLV length " + length + " does not match its " + (bytes.length - HEADER) + " value bytes");
        }
        value = new byte[length];
        buf.get(value);
        // Reset so a reused TLV keeps no children from an earlier decode.
        children = null;
        if (isDirectory()) {
            children = new ArrayList<>();
            ByteBuffer rest = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
            while (rest.hasRemaining()) {
                if (rest.remaining() < HEADER) {
                    throw new TLVException("truncated child TLV");
                }
                // Reads the child's length just past its 2-byte tag without moving the position.
                int childLength = rest.getInt(rest.position() + 2);
                // Compared this way round so HEADER + childLength cannot overflow an int.
                if (childLength < 0 || childLength > rest.remaining() - HEADER) {
                    throw new TLVException("child TLV longer than its parent");
                }
                byte[] childBytes = new byte[HEADER + childLength];
                rest.get(childBytes);
                TLV child = new TLV();
                // Recursion: a directory child decodes its own children in turn.
                child.decode(childBytes);
                children.add(child);
            }
        }
    }

    public int getLength() {
        return value == null ? 0 : value.length;
    }

    public byte[] getValue() {
        return value;
    }

    public boolean isDirectory() {
        return (tag & TagType.DIRECTORY) != 0;
    }

    /** The value of the first TLV below this one with the tag, searched depth first; null if none. */
    public byte[] getValueByTag(short tag) {
        // Only descendants are searched, never this TLV's own tag; a leaf, or a TLV built with a
        // value, finds nothing.
        if (children == null) {
            return null;
        }
        for (TLV child : children) {
            if (child.tag == tag) {
                return child.value;
            }
            byte[] found = child.getValueByTag(tag);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    public void setChildren(List<TLV> children) {
        this.children = children;
    }

    /** The children encoded one after another; a TLV without children gives its value. */
    public byte[] encodeValue() {
        if (children == null) {
            // An empty array, never null, for a leaf without a value.
            return value == null ? new byte[0] : value;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (TLV child : children) {
            out.writeBytes(child.encode());
        }
        return out.toByteArray();
    }

    public byte[] encode() {
        // A set value wins over children. After decode the value holds the raw bytes, so a
        // directory is written back as read; setChildren takes effect only while value is null.
        byte[] body = value != null ? value : encodeValue();
        // The length field counts only the body; tag and length go little-endian.
        return ByteBuffer.allocate(HEADER + body.length).order(ByteOrder.LITTLE_ENDIAN)
                .putShort(tag).putInt(body.length).put(body).array();
    }
}
