/*
 * Turns Android key events and key names into terminal keys and reports each processed key to a
 * listener, with the bytes of any configured mapping it completes. processEvent handles Ctrl and
 * picks a key by character or by key code. process then sends a single-key mapping at once, or
 * holds the first key of a two-key mapping until the next key arrives. The pending key and the
 * Ctrl flags carry state from one call to the next.
 */
package com.syronix.te;

import android.view.KeyEvent;

import com.syronix.te.conf.ConfItemMapping;
import com.syronix.te.telnet.BS;
import com.syronix.te.utils.ILoggable;
import com.syronix.te.utils.Utils;

import java.util.List;

public class KeyProcessor implements ILoggable {
    private final App app = App.getInstance();

    public interface IKeyProcessor {
        void onKeyProcessed(TerminalKey key, BS keyData);
        void onKeyShift(boolean value);
    }

    private final IKeyProcessor listener;
    private final TerminalKeys terminalKeys;
    private final List<ConfItemMapping> mappingList;

    public KeyProcessor(IKeyProcessor listener, TerminalKeys terminalKeys, List<ConfItemMapping> mappingList) {
        this.listener = listener;
        this.terminalKeys = terminalKeys;
        this.mappingList = mappingList;
    }

    /**
     * First key of a two-key mapping that is waiting for its second key; null when no combination
     * is pending.
     */
    private TerminalKey combinationKey;
    private boolean controlOn;
    /**
     * Cleared for good once an event reports Ctrl held, after which a bare Ctrl key no longer
     * toggles controlOn; nothing in this class sets it back.
     */
    private boolean controlOnEnabled = true;

    private ConfItemMapping findMappingWithStartKey(TerminalKey key) {
        for (ConfItemMapping itemMapping: mappingList) {
            if (itemMapping.getFirstKey().equals(key.getName())) {
                return itemMapping;
            }
        }
        return null;
    }

    private ConfItemMapping findMappingWithUniqKey(TerminalKey key) {
        for (ConfItemMapping itemMapping: mappingList) {
            if (itemMapping.getKeyList().size() == 1) {
                if (itemMapping.getFirstKey().equals(key.getName())) {
                    return itemMapping;
                }
            }
        }
        return null;
    }

    private void process(TerminalKey key) {
        BS data = null;

        // A single-key mapping wins over starting a combination, so a key with its own mapping
        // never begins a pair.
        if (combinationKey == null) {
            ConfItemMapping uniqKeyMapping = findMappingWithUniqKey(key);
            if (uniqKeyMapping != null) {
                data = uniqKeyMapping.getData(terminalKeys);
                listener.onKeyProcessed(key, data);
                return;
            }

            if (findMappingWithStartKey(key) != null) {
                combinationKey = key;
                log("COMBINATION START: %s", combinationKey);
            }
        } else {
            ConfItemMapping mapping = findMapping(combinationKey, key);
            if (mapping != null) {
                log("COMBINATION END: %s-%s", combinationKey, key);
                data = mapping.getData(terminalKeys);
            }
            // Cleared whether or not the pair matched, and the second key is not then tried as a
            // single key; e.g. with only CTRL-C mapped, Ctrl then X reports X with null data.
            combinationKey = null;
        }

        // Keys that start a combination, fail to complete one or have no mapping still reach the
        // listener, with null data.
        listener.onKeyProcessed(key, data);
    }

    private ConfItemMapping findMapping(TerminalKey fromKey, TerminalKey toKey) {
        for (ConfItemMapping itemMapping: mappingList) {
            if (itemMapping.getKeyList().size() == 2) {
                if (itemMapping.getFirstKey().equals(fromKey.getName()) && itemMapping.getSecondKey().equalsIgnoreCase(toKey.getName())) {
                    return itemMapping;
                }
            }
        }
        return null;
    }

    public boolean processEvent(KeyEvent event) {
        if (event.isCtrlPressed()) {
            controlOn = false;
            controlOnEnabled = false;
        }

        if (event.getKeyCode() == KeyEvent.KEYCODE_SHIFT_LEFT) {
            return false;
        }

        // A bare left Ctrl press toggles sticky Ctrl for the next key and sends nothing itself.
        if (event.getKeyCode() == KeyEvent.KEYCODE_CTRL_LEFT) {
            if (controlOnEnabled) {
                controlOn = !controlOn;
            }
            return false;
        }

        // Ctrl, sticky or held, is fed as a CTRL key first so it can start a combination that this
        // key completes; left Alt stops after CTRL, leaving the pair pending.
        if (controlOn || event.isCtrlPressed()) {
            controlOn = false;
            process("CTRL");

            if (event.getKeyCode() == KeyEvent.KEYCODE_ALT_LEFT) {
                return false;
            }
        }

        // The character is tried before the key code, so the name decides between "A" and "a",
        // which share a code; keys coded KEYCODE_UNKNOWN count as absent.
        Character c = Utils.parseChar(event);
        if (c != null) {
            TerminalKey key = terminalKeys.findByName(c.toString());
            if ((key != null) && (key.getKeyCode() != KeyEvent.KEYCODE_UNKNOWN)) {
                process(key);
                return true;
            }
        }

        TerminalKey key = terminalKeys.findByKeyCode(event.getKeyCode());
        if ((key != null) && (key.getKeyCode() != KeyEvent.KEYCODE_UNKNOWN)) {
            process(key);
            return true;
        }
        return false;
    }

    public void process(String keyName) {
        TerminalKey key = terminalKeys.findByName(keyName);
        if ((key != null) && (key.getKeyCode() != KeyEvent.KEYCODE_UNKNOWN)) {
            process(key);
        }
    }

    @Override
    public void log(String message, Object... args) {
        app.log(this, message, args);
    }

    @Override
    public void logError(String message, Exception ex) {
        app.logError(this, message, ex);
    }

}
