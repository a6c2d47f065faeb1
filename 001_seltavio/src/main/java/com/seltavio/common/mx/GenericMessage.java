package com.seltavio.common.mx;

/**
 * A message read by field id alone; also the form in which a message of an unregistered type
 * arrives.
 */
public class GenericMessage extends Message {
    /**
     * @param pType The message type.
     */
    public GenericMessage(int pType) {
        super(pType);
    }

    /**
     * @param pId A field id.
     * @return True if the message has that field.
     */
    public boolean fieldExists(int pId) {
        return getField(pId) != null;
    }

    /**
     * @param pId The id of an unsigned integer field.
     * @return Its value.
     */
    public long getUnsignedInteger(int pId) {
        // A missing field throws NullPointerException and a field of another type
        // ClassCastException, here and in the two getters below; check with fieldExists first.
        return ((UnsignedIntegerField) getField(pId)).value();
    }

    /**
     * @param pId The id of an unsigned short field.
     * @return Its value.
     */
    public int getUnsignedShort(int pId) {
        return ((UnsignedShortField) getField(pId)).value();
    }

    /**
     * @param pId The id of a binary block field.
     * @return A copy of its bytes.
     */
    public byte[] getBinaryBlock(int pId) {
        return ((BinaryBlockField) getField(pId)).value();
    }

    /**
     * @param pId The id of a string field.
     * @return Its text, or null if the message has no such field.
     */
    public String getString(int pId) {
        Field _field = getField(pId);
        // Unlike the other getters, a missing field gives null here; a field of another type still
        // throws ClassCastException.
        return _field == null ? null : ((StringField) _field).value();
    }
}
