package com.seltavio.common.mx;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * One numbered, typed value of a {@link Message}. On the wire a field is its id (unsigned 16
 * bits), its type code (8 bits), the length of its value (32 bits) and the value's bytes, all
 * big-endian.
 */
public abstract class Field {
    /**
     * These codes are the wire values decode() reads back, so both ends must use the same ones.
     */
    static final int TYPE_UNSIGNED_INTEGER = 1;
    static final int TYPE_UNSIGNED_SHORT = 2;
    static final int TYPE_BINARY_BLOCK = 3;
    static final int TYPE_STRING = 4;

    private final int id;

    /**
     * @param pId The field's id within its message.
     */
    protected Field(int pId) {
        id = pId;
    }

    /**
     * @return The field's id within its message.
     */
    public int getId() {
        return id;
    }

    /**
     * @return The type code written before the value.
     */
    abstract int getTypeCode();

    /**
     * @return The value as written on the wire.
     */
    abstract byte[] getBytes();

    /**
     * Builds a field from what was read off the wire.
     *
     * @param pId The field id.
     * @param pTypeCode The type code.
     * @param pBytes The value's bytes.
     * @return The field.
     * @throws IOException If the type code is unknown or the length does not fit the type.
     */
    static Field decode(int pId, int pTypeCode, byte[] pBytes) throws IOException {
        switch (pTypeCode) {
            case TYPE_UNSIGNED_INTEGER:
                return new UnsignedIntegerField(pId, number(pBytes, 4));
            case TYPE_UNSIGNED_SHORT:
                // Two bytes give at most 65535, which fits an int.
                return new UnsignedShortField(pId, (int) number(pBytes, 2));
            case TYPE_BINARY_BLOCK:
                return new BinaryBlockField(pId, pBytes);
            case TYPE_STRING:
                // Malformed UTF-8 is replaced with the replacement character, not rejected.
                return new StringField(pId, new String(pBytes, StandardCharsets.UTF_8));
            default:
                throw new IOException("Unknown type " + pTypeCode + " of field " + pId);
        }
    }

    /**
     * @return The big-endian unsigned number in pBytes, which must be pLength long.
     */
    private static long number(byte[] pBytes, int pLength) throws IOException {
        // A length other than the type's size is malformed input; it is neither padded nor cut.
        if (pBytes.length != pLength) {
            throw new IOException("A " + pLength + "-byte number field is " + pBytes.length + " bytes long");
        }
        long _value = 0;
        for (byte _b : pBytes) {
            // Masked so a byte of 0x80 or more adds 128 to 255, not a negative value; bytes 01 02
            // give 258.
            _value = (_value << 8) | (_b & 0xFF);
        }
        return _value;
    }

    /**
     * @return pValue's lowest pLength bytes, big-endian.
     */
    static byte[] bytes(long pValue, int pLength) {
        byte[] _bytes = new byte[pLength];
        for (int _i = 0; _i < pLength; _i++) {
            // Each byte is the value shifted down by whole bytes, higher bits dropped: 258 with
            // length 2 gives 01 02.
            _bytes[_i] = (byte) (pValue >> (8 * (pLength - 1 - _i)));
        }
        return _bytes;
    }

    @Override
    public String toString() {
        return id + "=" + valueString();
    }

    /**
     * @return The value as shown in logs.
     */
    abstract String valueString();
}
