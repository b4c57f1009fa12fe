package com.codeminders.hidapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** The USB ids of the caller-ID box in the settings: decimal or 0x hexadecimal, nothing else. */
class CallerIdConfigTest {

    @Test
    void readsDecimalAndHexadecimalIdsAndRefusesOthers() {
        assertEquals(1256, CallerIdConfig.parseUsbId("1256"));
        assertEquals(1256, CallerIdConfig.parseUsbId(" 0x04E8 "));
        assertThrows(IllegalArgumentException.class, () -> CallerIdConfig.parseUsbId("04E8"));
        assertThrows(IllegalArgumentException.class, () -> CallerIdConfig.parseUsbId("0x10000"));
    }
}
