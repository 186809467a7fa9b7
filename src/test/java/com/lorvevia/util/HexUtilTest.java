/*
 * Checks that HexUtil writes each byte as two uppercase hex digits, Hex2String with a space after
 * every byte including the last and Hex2StringNoSpace with none, and that null gives "" from both.
 */
package com.lorvevia.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HexUtilTest {
    @Test
    public void writesBytesAsHexWithAndWithoutSpaces() {
        byte[] bytes = {0x0A, (byte) 0xFF, 0x00};
        assertEquals("0A FF 00 ", HexUtil.Hex2String(bytes));
        assertEquals("0AFF00", HexUtil.Hex2StringNoSpace(bytes));
        assertEquals("", HexUtil.Hex2String(null));
        assertEquals("", HexUtil.Hex2StringNoSpace(null));
    }
}
