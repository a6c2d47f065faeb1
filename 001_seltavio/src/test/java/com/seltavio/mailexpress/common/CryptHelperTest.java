package com.seltavio.mailexpress.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class CryptHelperTest {

    @Test
    public void decryptsWithTheStoredCruxAndNameOnly() {
        CryptHelper _helper = new CryptHelper();
        String _encrypted = _helper.encrypt("guid-1234", "TrialExpirationDate");

        assertNotEquals("guid-1234", _encrypted);
        assertEquals("guid-1234", new CryptHelper(_helper.getCrux()).decrypt(_encrypted, "TrialExpirationDate"));
        assertEquals(_helper.hashString("pw"), new CryptHelper(_helper.getCrux()).hashString("pw"));
        assertNotEquals(_helper.hashString("pw"), new CryptHelper().hashString("pw"));
        String _other = null;
        try {
            _other = new CryptHelper().decrypt(_encrypted, "TrialExpirationDate");
        } catch (IllegalArgumentException pExpected) {
            // another crux gives another key; the padding check mostly fails
        }
        assertNotEquals("guid-1234", _other);
    }
}
