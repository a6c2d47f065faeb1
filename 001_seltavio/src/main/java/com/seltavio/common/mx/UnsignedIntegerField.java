package com.seltavio.common.mx;

/**
 * A field holding an unsigned 32-bit number.
 */
public class UnsignedIntegerField extends Field {
    private final long value;

    /**
     * @param pId The field id.
     * @param pValue The value; only its lowest 32 bits are sent.
     */
    public UnsignedIntegerField(int pId, long pValue) {
        super(pId);
        // Masked so the value read back matches what is sent: -1 becomes 4294967295.
        value = pValue & 0xFFFFFFFFL;
    }

    /**
     * @return The value, 0 to 2^32-1.
     */
    public long value() {
        return value;
    }

    @Override
    int getTypeCode() {
        return TYPE_UNSIGNED_INTEGER;
    }

    @Override
    byte[] getBytes() {
        return bytes(value, 4);
    }

    @Override
    String valueString() {
        return String.valueOf(value);
    }
}
