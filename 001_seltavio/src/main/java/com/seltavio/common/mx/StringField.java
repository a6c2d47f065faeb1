package com.seltavio.common.mx;

import java.nio.charset.StandardCharsets;

/**
 * A field holding text, sent as UTF-8.
 */
public class StringField extends Field {
    private final String value;

    /**
     * @param pId The field id.
     * @param pValue The text.
     */
    public StringField(int pId, String pValue) {
        super(pId);
        value = pValue;
    }

    /**
     * @return The text.
     */
    public String value() {
        return value;
    }

    @Override
    int getTypeCode() {
        return TYPE_STRING;
    }

    @Override
    byte[] getBytes() {
        // Encoded on each call; the written length counts UTF-8 bytes, which can exceed the
        // characters.
        return value.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    String valueString() {
        return '"' + value + '"';
    }
}
