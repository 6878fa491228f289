package com.syronix.te.utils;

import android.graphics.Color;
import android.os.Build;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.syronix.te.App;
import com.syronix.te.KeyInfo;
import com.syronix.te.TerminalKey;
import com.syronix.te.TerminalKeys;
import com.syronix.te.conf.AppKey;
import com.syronix.te.telnet.BS;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Shared helpers: text and number parsing, byte arrays, config value forms, keys, views and the
 * licence key check.
 */
public class Utils {

    /**
     * Licence key value: base64url(serial + ";" + yyyyMMdd) + "." + base64url(signature), both
     * without padding, so the value never holds '=' (AppKey.parse splits on it). The date part may
     * be empty for a permanent key. The signature is SHA256withECDSA over the decoded payload
     * bytes and is checked against this P-256 public key (X.509, Base64). Its private key is not
     * part of the project.
     */
    private static final String KEY_PUBLIC =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEurMgjAHH84DclWseuVA9sRcfzfpsdJrVwZev4nnh37YhiKG523jQHhKR2g1ageKQ1UvAkH+dVHQ6RpHaY8ObdA==";
    private static final int KEY_BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    private static final Pattern MAC_PATTERN = Pattern.compile("^([0-9A-Fa-f]{2}[:-]?){5}[0-9A-Fa-f]{2}$");
    private static final Pattern IP_PATTERN = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(:\\d{1,5})?$");

    // US layout: each character of KEY_CHARS and KEY_CHARS_SHIFT is typed on KEY_CODES[i].
    private static final String KEY_CHARS = "`1234567890-=[]\\;',./";
    private static final String KEY_CHARS_SHIFT = "~!@#$%^&*()_+{}|:\"<>?";
    private static final int[] KEY_CODES = {
            KeyEvent.KEYCODE_GRAVE, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3,
            KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7,
            KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_MINUS,
            KeyEvent.KEYCODE_EQUALS, KeyEvent.KEYCODE_LEFT_BRACKET, KeyEvent.KEYCODE_RIGHT_BRACKET,
            KeyEvent.KEYCODE_BACKSLASH, KeyEvent.KEYCODE_SEMICOLON, KeyEvent.KEYCODE_APOSTROPHE,
            KeyEvent.KEYCODE_COMMA, KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_SLASH
    };

    //----------------------------------------------------------------------------//
    // Text                                                                       //
    //----------------------------------------------------------------------------//

    public static String format(String format, Object... args) {
        return String.format(format, args);
    }

    public static String getClassName(Object object) {
        return object.getClass().getSimpleName();
    }

    /** A hash that equalsIgnoreCase keeps: each character is folded as that method compares it. */
    public static int hashIgnoreCase(String value) {
        return Arrays.hashCode(value.codePoints().map(c -> Character.toLowerCase(Character.toUpperCase(c))).toArray());
    }

    public static int getCharCount(String value, char c) {
        int count = 0;
        for (int i = 0; i < value.length(); i++)
            if (value.charAt(i) == c) count++;
        return count;
    }

    public static <T> T nvl(T value, T def) {
        return value != null ? value : def;
    }

    public static int cutInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Unsigned value of the byte, 0..255.
     */
    public static int toInt(byte value) {
        return value & 0xFF;
    }

    public static double toDouble(String value) {
        try {
            return Double.parseDouble(value.trim().replace(',', '.'));
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean toBool(String value) {
        return value != null && value.trim().equalsIgnoreCase("true");
    }

    /**
     * Any form Color.parseColor knows ("#RRGGBB", "#AARRGGBB", "red"...), else def.
     */
    public static int toColor(String value, int def) {
        try {
            return Color.parseColor(value.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * "#AARRGGBB" or "#RRGGBB" (opaque), the '#' being optional; def for anything else.
     */
    public static int parseHexColor(String value, int def) {
        try {
            String hex = value.trim();
            if (hex.startsWith("#")) hex = hex.substring(1);
            if (hex.length() == 6) return 0xFF000000 | Integer.parseInt(hex, 16);
            if (hex.length() == 8) return (int) Long.parseLong(hex, 16);
        } catch (Exception e) { /* default */ }
        return def;
    }

    public static String appendUrl(String url, String param) {
        return url + (url.contains("?") ? "&" : "?") + param;
    }

    /**
     * Whole file as UTF-8 text, "" when it can't be read.
     */
    public static String readDataFile(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1)
                out.write(buffer, 0, len);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    public static int[] toArray(List<Integer> list) {
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = list.get(i);
        return result;
    }

    public static String[] toStringArray(List<String> list) {
        return list.toArray(new String[0]);
    }

    //----------------------------------------------------------------------------//
    // Bytes                                                                      //
    //----------------------------------------------------------------------------//

    /**
     * "1B5B41" gives {0x1B, 0x5B, 0x41}. An odd count of digits is read with a leading 0.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) hex = "0" + hex;
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++)
            result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return result;
    }

    public static String bytesToHex(byte[] bytes) {
        return bytesToHex(bytes, bytes.length);
    }

    public static String bytesToHex(byte[] bytes, int len) {
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = 0; i < len; i++)
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        return sb.toString();
    }

    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) value};
    }

    public static byte[] arrayCombine(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * True when needle occurs in haystack as a contiguous run.
     */
    public static boolean inArray(byte[] haystack, byte[] needle) {
        for (int i = 0; i + needle.length <= haystack.length; i++) {
            int j = 0;
            while (j < needle.length && haystack[i + j] == needle[j]) j++;
            if (j == needle.length) return true;
        }
        return false;
    }

    public static byte[] reverse(byte[] bytes) {
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            result[i] = bytes[bytes.length - 1 - i];
        return result;
    }

    //----------------------------------------------------------------------------//
    // Config values                                                              //
    //----------------------------------------------------------------------------//

    /**
     * Text between the first pair of single quotes: "APPEND_STRING('X')" gives "X". "" without
     * a pair.
     */
    public static String parseQuoteVal(String value) {
        int start = value.indexOf('\'');
        int end = start == -1 ? -1 : value.indexOf('\'', start + 1);
        return end == -1 ? "" : value.substring(start + 1, end);
    }

    /**
     * Every single-quoted value in order: "'user' 'pass' host:22" gives [user, pass]. An
     * unclosed quote is ignored.
     */
    public static List<String> parseQuoteValues(String value) {
        List<String> result = new ArrayList<>();
        int start = value.indexOf('\'');
        while (start != -1) {
            int end = value.indexOf('\'', start + 1);
            if (end == -1) break;
            result.add(value.substring(start + 1, end));
            start = value.indexOf('\'', end + 1);
        }
        return result;
    }

    /**
     * Replaces the text of the n-th (from 1) quoted value, keeping the quotes. The line comes back
     * unchanged when it has fewer quoted values.
     */
    public static String changeLineQuoteValue(String line, int n, String replacement) {
        int start = line.indexOf('\'');
        int count = 0;
        while (start != -1) {
            int end = line.indexOf('\'', start + 1);
            if (end == -1) break;
            if (++count == n)
                return line.substring(0, start + 1) + replacement + line.substring(end);
            start = line.indexOf('\'', end + 1);
        }
        return line;
    }

    public static String removeBrackets(String value) {
        // A lone "[" or "]" is a key name itself (the default CTRL+[ mapping), not a bracket.
        if (value.trim().length() == 1) return value;
        return value.replace("[", "").replace("]", "");
    }

    /**
     * A value written in single quotes ('EMC', ' TOTAL:') gives the text inside them, so spaces
     * can be kept. Any other value comes back as it is.
     */
    public static String parseAmpersVal(String value) {
        String v = value.trim();
        if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'"))
            return v.substring(1, v.length() - 1);
        return value;
    }

    /**
     * Article code from a barcode by a calculator mask: the characters at the mask's 'A'
     * positions. Null when the barcode does not fit the mask (see parseWeightByMask).
     */
    public static String parseWeightArtByMask(String value, String mask) {
        if (!isFitMask(value, mask)) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mask.length(); i++)
            if (mask.charAt(i) == 'A') sb.append(value.charAt(i));
        return sb.toString();
    }

    /**
     * Weight from a barcode by a calculator mask, with the weight rule's digits: 'K' whole part,
     * 'G' fraction, e.g. "AAAAAKKGGG" on "1234501250" gives 1.25. Null when the barcode does not
     * fit the mask or the mask holds no weight digits.
     */
    public static Double parseWeightByMask(String value, String mask) {
        if (!isFitMask(value, mask)) return null;
        StringBuilder sb = new StringBuilder();
        boolean isDotWritten = false;
        for (int i = 0; i < mask.length(); i++) {
            char cm = mask.charAt(i);
            if (cm == 'K') {
                sb.append(value.charAt(i));
            } else if (cm == 'G') {
                if (!isDotWritten) {
                    isDotWritten = true;
                    sb.append('.');
                }
                sb.append(value.charAt(i));
            }
        }
        if (sb.length() == 0) return null;
        return Double.parseDouble(sb.toString());
    }

    /**
     * The mask may not be longer than the barcode, and every 'K' and 'G' position must be a digit.
     */
    private static boolean isFitMask(String value, String mask) {
        if (value == null || mask == null || mask.length() > value.length()) return false;
        for (int i = 0; i < mask.length(); i++) {
            char cm = mask.charAt(i);
            if ((cm == 'K' || cm == 'G') && !Character.isDigit(value.charAt(i))) return false;
        }
        return true;
    }

    /**
     * Mapping language, parts joined in order:
     * 'text' sends the text, [NAME] the data of that terminal key, [0x1B] the bytes in hex,
     * [PAUSE500] a 500 ms delay. Other text between parts is sent as it is (trimmed), e.g.
     * "[F1] 'ABC' [PAUSE200] [ENTER]". Unknown key names add nothing.
     */
    public static BS parseMappingValue(String value, TerminalKeys keys) {
        BS result = new BS();
        if (value == null) return result;
        int len = value.length();
        int i = 0;
        while (i < len) {
            char c = value.charAt(i);
            int end;
            if (c == '\'' && (end = value.indexOf('\'', i + 1)) != -1) {
                result.append(value.substring(i + 1, end));
                i = end + 1;
            } else if (c == '[' && (end = value.indexOf(']', i + 2)) != -1) {
                appendMappingPart(result, value.substring(i + 1, end), keys);
                i = end + 1;
            } else {
                end = i + 1;
                while (end < len && value.charAt(end) != '\'' && value.charAt(end) != '[') end++;
                String text = value.substring(i, end).trim();
                if (!text.isEmpty()) result.append(text);
                i = end;
            }
        }
        return result;
    }

    private static void appendMappingPart(BS result, String part, TerminalKeys keys) {
        String name = part.trim().isEmpty() ? part : part.trim();
        String upper = name.toUpperCase();
        if (upper.startsWith("0X")) {
            result.append(hexToBytes(name.substring(2)));
        } else if (upper.startsWith("PAUSE")) {
            result.addDelay(toInt(name.substring(5)));
        } else {
            TerminalKey key = keys.findByName(name);
            if (key == null) key = keys.findByName(name, true);
            if (key == null || key.getData() == null) return;
            // Parts are copied so the key's own BS is never changed by later appends.
            BS data = key.getData();
            for (int p = 0; p < data.getPartCount(); p++) {
                if (data.isPartDelay(p))
                    result.addDelay(data.getPartAsDelay(p));
                else if (data.getPartAsBytes(p) != null)
                    result.append(data.getPartAsBytes(p));
            }
        }
    }

    //----------------------------------------------------------------------------//
    // Keys                                                                       //
    //----------------------------------------------------------------------------//

    /**
     * The printable character the event types, null for control, dead and non-character keys.
     */
    public static Character parseChar(KeyEvent event) {
        int c = event.getUnicodeChar();
        if (c <= 0 || c > Character.MAX_VALUE || Character.isISOControl(c)) return null;
        return (char) c;
    }

    /**
     * Android key code that types the character (on a US layout, shifted characters give their
     * base key: '!' gives KEYCODE_1), 0 when there is none.
     */
    public static int toKeyCode(char c) {
        switch (c) {
            case ' ': return KeyEvent.KEYCODE_SPACE;
            case '#': return KeyEvent.KEYCODE_POUND;
            case '*': return KeyEvent.KEYCODE_STAR;
            case '+': return KeyEvent.KEYCODE_PLUS;
            case '@': return KeyEvent.KEYCODE_AT;
        }
        if (c >= 'a' && c <= 'z') return KeyEvent.KEYCODE_A + (c - 'a');
        if (c >= 'A' && c <= 'Z') return KeyEvent.KEYCODE_A + (c - 'A');
        int pos = KEY_CHARS.indexOf(c);
        if (pos == -1) pos = KEY_CHARS_SHIFT.indexOf(c);
        return pos == -1 ? 0 : KEY_CODES[pos];
    }

    /**
     * "KEYCODE_F5" (any case) gives KeyEvent.KEYCODE_F5, 0 for an unknown name.
     */
    public static int getKeyCodeFromKeyName(String keyName) {
        return KeyEvent.keyCodeFromString(keyName.trim().toUpperCase());
    }

    public static boolean isKeyCode(int keyCode, String keyName) {
        return keyName != null && keyCode == getKeyCodeFromKeyName(keyName);
    }

    //----------------------------------------------------------------------------//
    // Android                                                                    //
    //----------------------------------------------------------------------------//

    public static void runOnBackground(Runnable runnable) {
        new Thread(runnable).start();
    }

    public static void sleep(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) { /* wake up */ }
    }

    /**
     * All descendants of the view that are of the given type, in layout order.
     */
    public static <T> List<T> getChildrenList(View view, Class<T> type) {
        List<T> result = new ArrayList<>();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (type.isInstance(child)) result.add(type.cast(child));
                result.addAll(getChildrenList(child, type));
            }
        }
        return result;
    }

    /**
     * Point Mobile devices report "POINTMOBILE" or "Point Mobile" as manufacturer.
     */
    public static boolean isPMModel() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        return manufacturer.replace(" ", "").toUpperCase().contains("POINTMOBILE");
    }

    /**
     * Twelve hex digits, optionally in pairs split by ':' or '-'.
     */
    public static boolean validateMac(String value) {
        return value != null && MAC_PATTERN.matcher(value.trim()).matches();
    }

    /**
     * "aabbccddeeff" or "AA-BB-CC-DD-EE-FF" gives "AA:BB:CC:DD:EE:FF".
     */
    public static String formatMacAddress(String mac) {
        if (mac == null) return null;
        String hex = mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            if (sb.length() > 0) sb.append(':');
            sb.append(hex, i, Math.min(i + 2, hex.length()));
        }
        return sb.toString();
    }

    public static String formatMacAddress(byte[] mac) {
        StringBuilder sb = new StringBuilder();
        for (byte b : mac) {
            if (sb.length() > 0) sb.append(':');
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * IPv4 address with an optional ":port".
     */
    public static boolean validateIp(String value) {
        return value != null && IP_PATTERN.matcher(value.trim()).matches();
    }

    /**
     * Today at 00:00, local time.
     */
    public static Date getCurrentDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Whole days from one date to the other, negative when to is before from.
     */
    public static long getDaysBetween(Date from, Date to) {
        return Math.round((to.getTime() - from.getTime()) / 86400000d);
    }

    //----------------------------------------------------------------------------//
    // Licence                                                                    //
    //----------------------------------------------------------------------------//

    /**
     * A key is actual when its signature verifies, its serial is this device's serial and its
     * date, if any, is not past. Anything malformed gives an inactive key.
     */
    public static KeyInfo checkKey(AppKey key) {
        try {
            String[] parts = key.getValue().trim().split("\\.");
            if (parts.length != 2) return new KeyInfo(false);

            byte[] payload = Base64.decode(parts[0], KEY_BASE64_FLAGS);
            PublicKey publicKey = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(KEY_PUBLIC, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(publicKey);
            signature.update(payload);
            if (!signature.verify(Base64.decode(parts[1], KEY_BASE64_FLAGS))) return new KeyInfo(false);

            String[] data = new String(payload, StandardCharsets.UTF_8).split(";", -1);
            if (data.length != 2 || data[0].isEmpty()) return new KeyInfo(false);
            String serial = data[0];
            Date tillDate = null;
            if (!data[1].isEmpty()) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
                dateFormat.setLenient(false);
                tillDate = dateFormat.parse(data[1]);
            }

            boolean actual = serial.equalsIgnoreCase(App.getInstance().getSerialNumber())
                    && (tillDate == null || !getCurrentDate().after(tillDate));
            return new KeyInfo(actual, serial, tillDate);
        } catch (Exception e) {
            return new KeyInfo(false);
        }
    }
}
