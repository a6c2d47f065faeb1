package com.seltavio.common.util;

/**
 * Validation of values, reporting the reason of a failure.
 */
public final class ValidationUtils {

    private ValidationUtils() {
    }

    /**
     * Validates a string.
     *
     * @param pValue The value.
     * @param pNullAllowed Whether null is valid.
     * @param pTrim Whether the length is measured without leading and trailing white space.
     * @param pMinLength The least length.
     * @param pMaxLength The greatest length.
     * @param pReason Gets the reason of a failure.
     * @param pName The value's name used in the reason.
     * @return True if the value is valid.
     */
    public static boolean validateString(String pValue, boolean pNullAllowed, boolean pTrim, int pMinLength,
            int pMaxLength, StringBuilder pReason, String pName) {
        if (pValue == null) {
            if (!pNullAllowed) {
                // The reason is appended, not replaced, and no separator is added between reasons
                // that share one builder.
                pReason.append(pName).append(" must not be null");
            }
            return pNullAllowed;
        }
        // trim drops characters up to U+0020 at both ends, and both bounds are inclusive. For
        // example, "  ab " has length 2 when trimmed and 5 when not.
        int _length = (pTrim ? pValue.trim() : pValue).length();
        if (_length < pMinLength || _length > pMaxLength) {
            pReason.append(pName).append(" must be between ").append(pMinLength).append(" and ")
                    .append(pMaxLength).append(" characters long, but is ").append(_length);
            return false;
        }
        return true;
    }
}
