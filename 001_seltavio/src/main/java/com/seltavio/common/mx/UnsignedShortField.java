package com.seltavio.common.mx;

/**
 * A field holding an unsigned 16-bit number.
 */
public class UnsignedShortField extends Field {
    private final int value;

    /**
     * @param pId The field id.
     * @param pValue The value; only its lowest 16 bits are sent.
     */
    public UnsignedShortField(int pId, int pValue) {
        super(pId);
        // Masked so value() matches what is sent: 70000 becomes 4464 and -1 becomes 65535.
        value = pValue & 0xFFFF;
    }

    /**
     * @return The value, 0 to 65535.
     */
    public int value() {
        return value;
    }

    @Override
    int getTypeCode() {
        return TYPE_UNSIGNED_SHORT;
    }

    @Override
    byte[] getBytes() {
        return bytes(value, 2);
    }

    @Override
    String valueString() {
        return String.valueOf(value);
    }
}
