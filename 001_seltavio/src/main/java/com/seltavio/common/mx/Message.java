package com.seltavio.common.mx;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A message exchanged with a DMZ Gateway: a type and a set of numbered fields. On the wire a
 * message is its type (unsigned 16 bits), the length of the fields that follow (32 bits), then
 * each {@link Field}, all big-endian.
 */
public abstract class Message {
    /** Bytes before the fields: type and length. */
    private static final int HEADER_LENGTH = 6;

    private final int type;
    /**
     * Insertion order is kept, so fields are written in the order set; a replaced id keeps its
     * first place.
     */
    private final Map<Integer, Field> fields = new LinkedHashMap<Integer, Field>();

    /**
     * @param pType The message type.
     */
    protected Message(int pType) {
        type = pType;
    }

    /**
     * @return The message type.
     */
    public int getType() {
        return type;
    }

    /**
     * @param pId A field id.
     * @return The field with that id, or null.
     */
    public Field getField(int pId) {
        return fields.get(pId);
    }

    /**
     * Adds a field, replacing one with the same id.
     *
     * @param pField The field.
     */
    protected void setField(Field pField) {
        fields.put(pField.getId(), pField);
    }

    /**
     * Writes the message to a stream.
     *
     * @param pOut The stream.
     * @throws IOException If writing fails.
     */
    public void writeTo(OutputStream pOut) throws IOException {
        // Fields are gathered first because the header needs their total length ahead of them.
        ByteArrayOutputStream _body = new ByteArrayOutputStream();
        DataOutputStream _fields = new DataOutputStream(_body);
        for (Field _field : fields.values()) {
            byte[] _value = _field.getBytes();
            // Only the low 16 bits of the id are written.
            _fields.writeShort(_field.getId());
            _fields.writeByte(_field.getTypeCode());
            _fields.writeInt(_value.length);
            _fields.write(_value);
        }
        DataOutputStream _out = new DataOutputStream(pOut);
        // Only the low 16 bits of the type are written.
        _out.writeShort(type);
        _out.writeInt(_body.size());
        _body.writeTo(_out);
        // Flushing reaches pOut, so a buffered stream sends the message now.
        _out.flush();
    }

    /**
     * Takes one whole message from the front of a buffer.
     *
     * @param pBuffer Bytes received, ready to be read; a message is consumed only when it is whole.
     * @param pTypes The classes of the message types to build, by type; any other type is built
     *        as a {@link GenericMessage}.
     * @return The message, or null when the buffer does not hold a whole message yet.
     * @throws IOException If the message is malformed or its class cannot be built.
     */
    public static GenericMessage readFrom(ByteBuffer pBuffer, Map<Integer, Class<? extends GenericMessage>> pTypes)
            throws IOException {
        if (pBuffer.remaining() < HEADER_LENGTH) {
            return null;
        }
        int _start = pBuffer.position();
        // Absolute reads leave the position alone until the whole message is there, so later bytes
        // can complete a partial message.
        int _type = pBuffer.getShort(_start) & 0xFFFF;
        int _length = pBuffer.getInt(_start + 2);
        // The length is read as a signed 32-bit number; 2^31 or more comes out negative and is
        // refused.
        if (_length < 0) {
            throw new IOException("Message of type " + _type + " has a negative length");
        }
        if (pBuffer.remaining() < HEADER_LENGTH + _length) {
            return null;
        }
        // Built before the position moves, so if building fails the buffer is left unread.
        GenericMessage _message = create(_type, pTypes.get(_type));
        pBuffer.position(_start + HEADER_LENGTH);
        // Type 5 with one unsigned integer field: length 7 + 4 = 11, and 6 + 11 = 17 bytes in all.
        int _end = _start + HEADER_LENGTH + _length;
        while (pBuffer.position() < _end) {
            // Seven bytes is the least a field takes: id (2), type (1) and value length (4).
            if (_end - pBuffer.position() < 7) {
                throw new IOException("Truncated field in message of type " + _type);
            }
            int _id = pBuffer.getShort() & 0xFFFF;
            int _fieldType = pBuffer.get() & 0xFF;
            int _valueLength = pBuffer.getInt();
            // A field may not reach past the message's declared length.
            if (_valueLength < 0 || _valueLength > _end - pBuffer.position()) {
                throw new IOException("Field " + _id + " overruns message of type " + _type);
            }
            byte[] _value = new byte[_valueLength];
            pBuffer.get(_value);
            // A repeated id replaces the earlier field; a malformed field throws with the buffer
            // part way through the message.
            _message.setField(Field.decode(_id, _fieldType, _value));
        }
        return _message;
    }

    /**
     * @return An empty message of the registered class, or a GenericMessage when pClass is null.
     */
    private static GenericMessage create(int pType, Class<? extends GenericMessage> pClass) throws IOException {
        if (pClass == null) {
            return new GenericMessage(pType);
        }
        try {
            // The registered class needs a no-argument constructor this code can reach.
            return pClass.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot build message " + pClass.getName(), e);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[type=" + type + ", fields=" + fields.values() + "]";
    }
}
