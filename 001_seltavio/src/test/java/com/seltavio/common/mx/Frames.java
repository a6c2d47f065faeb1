package com.seltavio.common.mx;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Builds messages byte by byte, as the other end of a link writes them.
 */
public final class Frames {
    public static final int UNSIGNED_INTEGER = Field.TYPE_UNSIGNED_INTEGER;
    public static final int UNSIGNED_SHORT = Field.TYPE_UNSIGNED_SHORT;
    public static final int BINARY_BLOCK = Field.TYPE_BINARY_BLOCK;
    public static final int STRING = Field.TYPE_STRING;

    private Frames() {
    }

    /**
     * @return One field: id, type code, value length and value.
     */
    public static byte[] field(int pId, int pType, byte[] pValue) {
        // 7 header bytes, big-endian: 2 for id, 1 for type, 4 for length; e.g. a 3-byte value
        // gives a 10-byte field. The id is cut to 16 bits.
        return ByteBuffer.allocate(7 + pValue.length).putShort((short) pId).put((byte) pType).putInt(pValue.length)
                .put(pValue).array();
    }

    /**
     * @return The values as bytes.
     */
    public static byte[] bytes(int... pValues) {
        // Each value keeps only its low 8 bits, so 0xFF and -1 give the same byte.
        byte[] _bytes = new byte[pValues.length];
        for (int _i = 0; _i < pValues.length; _i++) {
            _bytes[_i] = (byte) pValues[_i];
        }
        return _bytes;
    }

    /**
     * @return A whole message of the type and fields, ready to be read.
     */
    public static ByteBuffer frame(int pType, byte[]... pFields) {
        ByteArrayOutputStream _body = new ByteArrayOutputStream();
        for (byte[] _field : pFields) {
            _body.write(_field, 0, _field.length);
        }
        // 6 header bytes: 2 for type, 4 for body length; e.g. two 10-byte fields make a 26-byte
        // frame. Flipped so reading starts at the type.
        ByteBuffer _frame = ByteBuffer.allocate(6 + _body.size()).putShort((short) pType).putInt(_body.size());
        _frame.put(_body.toByteArray()).flip();
        return _frame;
    }
}
