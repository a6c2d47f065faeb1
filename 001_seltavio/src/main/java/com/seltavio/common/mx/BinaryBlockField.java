package com.seltavio.common.mx;

import java.util.Arrays;

/**
 * A field holding a block of bytes.
 */
public class BinaryBlockField extends Field {
    private final byte[] value;

    /**
     * @param pId The field id.
     * @param pValue The bytes.
     */
    public BinaryBlockField(int pId, byte[] pValue) {
        super(pId);
        // Copied in, and copied out by value(), so the field cannot change after it is built.
        value = pValue.clone();
    }

    /**
     * @return A copy of the bytes.
     */
    public byte[] value() {
        return value.clone();
    }

    @Override
    int getTypeCode() {
        return TYPE_BINARY_BLOCK;
    }

    @Override
    byte[] getBytes() {
        // No copy here: only the message writer reads these bytes.
        return value;
    }

    @Override
    String valueString() {
        return Arrays.toString(value);
    }
}
