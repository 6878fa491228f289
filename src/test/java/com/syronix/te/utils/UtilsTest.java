package com.syronix.te.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.syronix.te.App;
import com.syronix.te.TerminalKeys;
import com.syronix.te.TerminalType;
import com.syronix.te.conf.AppKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void mappingLanguageJoinsPartsInOrder() {
        TerminalKeys keys = new TerminalKeys();
        keys.init(TerminalType.VT220);
        // Key names, quoted text, pauses and hex bytes; adjacent bytes join into one part.
        assertEquals("1B4F504142[PAUSE200]0D",
                Utils.parseMappingValue("[F1] 'AB' [PAUSE200] [ENTER]", keys).toString());
        assertEquals("1B5B41 78 0D 61 41 20".replace(" ", ""),
                Utils.parseMappingValue("[0x1B5B41]x[enter][a][A][ ]", keys).toString());
        // Quoted text keeps spaces and brackets; plain text between parts is trimmed.
        assertEquals("205B785D2061", Utils.parseMappingValue("' [x] ' a ", keys).toString());
        // Unknown names and keys without data add nothing.
        assertEquals(0, Utils.parseMappingValue("[NOSUCH][CTRL]", keys).getPartCount());
        assertEquals(0, Utils.parseMappingValue(null, keys).getPartCount());

        // A key mapped to a value with a pause keeps the pause, and its own data is not changed.
        keys.updateByKeyCode(KeyEvent.KEYCODE_F2, Utils.parseMappingValue("'Q'[PAUSE50]'R'", keys));
        assertEquals("51[PAUSE50]5253", Utils.parseMappingValue("[F2]'S'", keys).toString());
        assertEquals("51[PAUSE50]52", keys.findByName("F2").getData().toString());
    }

    @Test
    public void quotedValues() {
        assertEquals("X Y", Utils.parseQuoteVal("APPEND_STRING('X Y')"));
        assertEquals("", Utils.parseQuoteVal("APPEND_STRING('X"));
        assertEquals(Arrays.asList("user", "pa ss"), Utils.parseQuoteValues("T 'user' 'pa ss' 'open"));
        assertTrue(Utils.parseQuoteValues("host:22").isEmpty());

        // ConfigActivity masks the SSH password, the second quoted value.
        String line = "SESSION_SSH:10.0.0.1:22 T 'user' 'secret' jump:2222";
        assertEquals("SESSION_SSH:10.0.0.1:22 T 'user' '*****' jump:2222",
                Utils.changeLineQuoteValue(line, 2, "*****"));
        assertEquals("SESSION_SSH:h:22 T 'u'", Utils.changeLineQuoteValue("SESSION_SSH:h:22 T 'u'", 2, "*****"));
    }

    @Test
    public void weightMasks() {
        assertEquals("12345", Utils.parseWeightArtByMask("1234501250", "AAAAAKKGGG"));
        assertEquals(1.25, Utils.parseWeightByMask("1234501250", "AAAAAKKGGG"), 1e-9);
        // Other mask characters skip; a longer barcode is read by the mask's length.
        assertEquals("123", Utils.parseWeightArtByMask("2212345002509", "XXAAAXXKKGGG"));
        assertEquals(0.25, Utils.parseWeightByMask("2212345002509", "XXAAAXXKKGGG"), 1e-9);
        assertEquals(0.5, Utils.parseWeightByMask("A500", "AGGG"), 1e-9);
        // Not fitting: weight digits that are not digits, a mask longer than the barcode.
        assertNull(Utils.parseWeightArtByMask("12345X1250", "AAAAAKKGGG"));
        assertNull(Utils.parseWeightByMask("12345X1250", "AAAAAKKGGG"));
        assertNull(Utils.parseWeightByMask("123", "AAAKG"));
        assertNull(Utils.parseWeightArtByMask("123", "AAAKG"));
        assertNull(Utils.parseWeightByMask("12345", "AAAAA"));
        assertNull(Utils.parseWeightByMask("12345", null));
    }

    @Test
    public void addresses() {
        assertTrue(Utils.validateIp("192.168.1.10"));
        assertTrue(Utils.validateIp("10.0.0.255:9100"));
        for (String bad : new String[]{"256.1.1.1", "1.2.3", "1.2.3.4:", "1.2.3.4:123456", "01.2.3.4", "a.b.c.d", null})
            assertFalse(bad, Utils.validateIp(bad));

        for (String mac : new String[]{"AC3FA4010203", "ac:3f:a4:01:02:03", "AC-3F-A4-01-02-03"})
            assertTrue(mac, Utils.validateMac(mac));
        for (String bad : new String[]{"AC3FA40102", "AC3FA401020G", "AC:3F:A4:01:02:03:04", null})
            assertFalse(bad, Utils.validateMac(bad));

        assertEquals("AC:3F:A4:01:02:03", Utils.formatMacAddress("ac-3f-a4-01-02-03"));
        assertEquals("AC:3F:A4:01:02:03", Utils.formatMacAddress("ac3fa4010203"));
        assertEquals("03:02:01:A4:3F:AC", Utils.formatMacAddress(Utils.reverse(
                new byte[]{(byte) 0xAC, 0x3F, (byte) 0xA4, 1, 2, 3})));
    }

    @Test
    public void checkKeyRefuses() {
        // A well-formed key for this device, permanent, whose signature does not verify.
        ReflectionHelpers.setField(App.getInstance(), "serialNumber", "SN-TEST-1");
        String payload = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(
                "SN-TEST-1;".getBytes(StandardCharsets.UTF_8));
        String der = "MEQCIAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8gAiAhIiMkJSYnKCkqKywtLi8wMTIzNDU2Nzg5Ojs8PT4_QA";
        String[] refused = {payload + "." + der, payload + ".AAAA", payload, payload + "." + der + ".x", "%%%." + der, "", null};
        for (String value : refused)
            assertFalse(value, Utils.checkKey(new AppKey("KEY", value)).isActual());
        assertFalse(Utils.checkKey(null).isActual());
    }
}
