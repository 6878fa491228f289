/*
 * Builds and searches the table of terminal keys, each linking a name, an Android key code and the
 * bytes to send. init fills it for a terminal type. addKey replaces any entry with the same exact
 * name. The finders scan in list order and return the first match or null.
 */
package com.syronix.te;

import android.view.KeyEvent;

import com.syronix.te.telnet.BS;
import com.syronix.te.utils.Utils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class TerminalKeys {
    private static final String KEY_UP = "UP";
    private static final String KEY_DOWN = "DOWN";
    private static final String KEY_LEFT = "LEFT";
    private static final String KEY_RIGHT = "RIGHT";

    private final App app = App.getInstance();

    private final List<TerminalKey> keyList = new ArrayList<>();

    /**
     * Nothing is cleared first; a second call replaces same-named keys and moves them to the
     * list's end.
     */
    public void init(TerminalType terminalType) {
        // Digit i gets key code KEYCODE_0 + i and its character code as data, e.g. 3 sends 51.
        for (int i = 0; i < 10; i++)
            addKey(String.valueOf(i), i + KeyEvent.KEYCODE_0, '0' + i);

        // The offsets land on Android's KEYCODE_A: 'A' = 65 and 'a' = 97 both give 29, so the two
        // cases share a key code and differ in name and data.
        for (int i = 'A'; i <= 'Z'; i++)
            addKey(Character.toString((char)i).toUpperCase(), i - 36, i);

        for (int i = 'a'; i <= 'z'; i++)
            addKey(Character.toString((char)i).toLowerCase(), i - 68, i);

        // Each byte from 0xC0 to 0xFF is named by decoding it as KOI8-R, with the byte value as
        // both key code and data; the upper half is added first.
        for (int i = 0x00E0; i <= 0x00FF; i++)
            addKey(new String(new byte[] {(byte)i}, 0, 1, Charset.forName("koi8-r")), i, i);

        for (int i = 0x00C0; i <= 0x00DF; i++)
            addKey(new String(new byte[] {(byte)i}, 0, 1, Charset.forName("koi8-r")), i, i);

        // Every printable ASCII character except space, digits and letters, each named by itself;
        // space is added below as SPACE.
        for (int i = 0x21; i <= 0x2F; i++) addKey(i);
        for (int i = 0x3A; i <= 0x40; i++) addKey(i);
        for (int i = 0x5B; i <= 0x60; i++) addKey(i);
        for (int i = 0x7B; i <= 0x7E; i++) addKey(i);

        addKey("BKSP", KeyEvent.KEYCODE_DEL, 8);
        addKey("TAB", KeyEvent.KEYCODE_TAB, 9);
        addKey("ENTER", KeyEvent.KEYCODE_ENTER, 13);
        addKey("ESC", KeyEvent.KEYCODE_ESCAPE, 27);
        addKey("SPACE", KeyEvent.KEYCODE_SPACE, 32);

        // Modifier keys are built from a null byte array rather than character data.
        addKey("SHIFT", KeyEvent.KEYCODE_SHIFT_LEFT);
        addKey("CTRL", KeyEvent.KEYCODE_CTRL_LEFT);
        addKey("ALT", KeyEvent.KEYCODE_ALT_LEFT);

        // Arrow sequences depend on the terminal type, with AUTO sharing the VT220 set; a null
        // type adds no arrow keys.
        if (terminalType == TerminalType.VT52) {
            addKey(KEY_UP, KeyEvent.KEYCODE_DPAD_UP, "1B41");
            addKey(KEY_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, "1B42");
            addKey(KEY_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, "1B44");
            addKey(KEY_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, "1B43");
        } else if (terminalType == TerminalType.VT100) {
            addKey(KEY_UP, KeyEvent.KEYCODE_DPAD_UP, "1B4F41");
            addKey(KEY_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, "1B4F42");
            addKey(KEY_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, "1B4F44");
            addKey(KEY_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, "1B4F43");
        } else if (terminalType == TerminalType.AUTO || terminalType == TerminalType.VT220) {
            addKey(KEY_UP, KeyEvent.KEYCODE_DPAD_UP, "1B5B41");
            addKey(KEY_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, "1B5B42");
            addKey(KEY_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, "1B5B44");
            addKey(KEY_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, "1B5B43");
        }

        addKey("F1", KeyEvent.KEYCODE_F1, "1B4F50");
        addKey("F2", KeyEvent.KEYCODE_F2, "1B4F51");
        addKey("F3", KeyEvent.KEYCODE_F3, "1B4F52");
        addKey("F4", KeyEvent.KEYCODE_F4, "1B4F53");
        addKey("F5", KeyEvent.KEYCODE_F5, "1B4F54");
        addKey("F6", KeyEvent.KEYCODE_F6, "1B5B31377E");
        addKey("F7", KeyEvent.KEYCODE_F7, "1B5B31387E");
        addKey("F8", KeyEvent.KEYCODE_F8, "1B5B31397E");
        addKey("F9", KeyEvent.KEYCODE_F9, "1B5B32307E");
        addKey("F10", KeyEvent.KEYCODE_F10, "1B5B32317E");
        addKey("F11", KeyEvent.KEYCODE_F11, "1B5B32337E");
        addKey("F12", KeyEvent.KEYCODE_F12, "1B5B32347E");

        // These keys have no Android key code; their distinct negative codes pass the
        // KEYCODE_UNKNOWN check in KeyProcessor.
        addKey("10K", -1, "31304B");
        addKey("10R", -2, "313052");
        addKey("20K", -3, "32304B");
        addKey("105", -4, "313035");
        addKey("108", -5, "313038");
    }

    public void addKey(int keyCode) {
        addKey(new String(new char[]{(char)keyCode}), Utils.toKeyCode((char)keyCode), keyCode);
    }

    public void addKey(String keyName, int keyCode, int keyData) {
        addKey(new TerminalKey(keyName, keyCode, keyData));
    }

    public void addKey(String keyName, int keyCode) {
        addKey(new TerminalKey(keyName, keyCode, (byte[])null));
    }

    public void addKey(String keyName, int keyCode, String keyData) {
        addKey(new TerminalKey(keyName, keyCode, Utils.hexToBytes(keyData)));
    }

    /**
     * Matches names exactly, so "A" and "a" both stay; break follows the removal at once, so the
     * iterator is not used after the change.
     */
    public void addKey(TerminalKey key) {
        for (TerminalKey itemKey: keyList) {
            if (itemKey.getName().equals(key.getName())) {
                keyList.remove(itemKey);
                break;
            }
        }
        keyList.add(key);
    }

    /**
     * A single space is looked up as SPACE; other names must match exactly.
     */
    public TerminalKey findByName(String keyName) {
        if (keyName.equalsIgnoreCase(" ")) {
            return findByName("SPACE", false);
        } else {
            return findByName(keyName, false);
        }
    }

    public TerminalKey findByName(String keyName, boolean ignoreCase) {
        for (TerminalKey key: keyList) {
            if (ignoreCase) {
                if (key.getName().equalsIgnoreCase(keyName)) {
                    return key;
                }
            } else {
                if (key.getName().equals(keyName)) {
                    return key;
                }
            }
        }
        return null;
    }

    /**
     * First in list order wins, e.g. code 29 finds "A" because it is added before "a".
     */
    public TerminalKey findByKeyCode(int keyCode) {
        for (TerminalKey key: keyList) {
            if (key.getKeyCode() == keyCode) {
                return key;
            }
        }
        return null;
    }

    public TerminalKey findByKeyCode(String hexData) {
        for (TerminalKey key: keyList) {
        }
        return null;
    }

    /**
     * Only the first key with that code gets the new data; an absent code changes nothing.
     */
    public void updateByKeyCode(int keyCode, BS data) {
        for (int i = 0; i < keyList.size(); i++) {
            if (keyList.get(i).getKeyCode() == keyCode) {
                keyList.get(i).setData(data);
                break;
            }
        }
    }
}
