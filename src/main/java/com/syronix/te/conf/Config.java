/*
 * Loads the app's settings from a text file of "name:value" lines, optionally grouped under
 * bracketed profile headers, and also handles a key file and printer settings kept in Android
 * SharedPreferences. The constructor parses the config file into configItems, reads the key, and
 * reads the printer preferences. Saving goes back through encode. Every typed getter reads through
 * getConfigItems, which, when the app has a current profile, keeps that profile's items plus the
 * ungrouped items the profile does not override. The find helpers return the first
 * case-insensitive name match or the caller's default. Printer changes are written to preferences
 * and then read back, so the derived PrinterConfig is rebuilt from what was stored.
 */
package com.syronix.te.conf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;

import com.syronix.te.App;
import com.syronix.te.TerminalKeys;
import com.syronix.te.TerminalType;
import com.syronix.te.printer.PrinterConfig;
import com.syronix.te.printer.PrinterType;
import com.syronix.te.telnet.BS;
import com.syronix.te.utils.ILoggable;
import com.syronix.te.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Implements ILoggable by forwarding every log and error call to the App singleton, with this
 * object as the source.
 */
public class Config implements ILoggable {

    /**
     * Supplies file reading and writing, file locations, the current profile name and the device
     * identifiers used by the methods below.
     */
    private final App app;

    /**
     * Filled by loadConfig from key.txt and written back to that file by saveConfig, even when it
     * is null.
     */
    private AppKey key;
    /**
     * Holds the items from every group, in file order after decode; getConfigItems narrows this
     * list to the active profile for each lookup.
     */
    private List<ConfItem> configItems = new ArrayList<>();

    /**
     * Both loads run here, so every getter can be used as soon as the object exists.
     */
    public Config(App app) {
        this.app = app;
        loadConfig();
        loadPreferences();
    }

    public void loadPreferences() {
        // Uses the same private preferences file name as writePreferences, so the two read and
        // write one store.
        SharedPreferences prefs = app.getSharedPreferences("preferences", Context.MODE_PRIVATE);

        this.printerAddress = prefs.getString("printerAddress", null);
        // The stored number indexes values() directly, so it must be a valid ordinal of
        // PrinterType; when nothing is stored, UNKNOWN's value is the fallback.
        this.printerType = PrinterType.values()[prefs.getInt("printerType", PrinterType.UNKNOWN.getValue())];
        // Rebuilt only after both fields are read, because the printer config depends on both the
        // address and the type.
        this.printerConfig = preparePrinterConfig();
    }

    public void writePreferences() {
        SharedPreferences prefs = app.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("printerAddress", printerAddress);
        // printerType must be non-null here; removePrinterConfig sets it to UNKNOWN rather than
        // null for this reason.
        editor.putInt("printerType", printerType.getValue());

        // apply updates the in-memory preferences at once and writes to disk later, so the
        // loadPreferences calls that follow already see the new values.
        editor.apply();
    }

    // region Printer Settings

    private String printerAddress;
    private PrinterType printerType;
    private PrinterConfig printerConfig;

    public PrinterConfig getPrinterConfig() {
        return printerConfig;
    }

    /**
     * A config is produced only for ZEBRA with an address: an address accepted by validateIp gives
     * a LAN config, otherwise one accepted by validateMac gives a Bluetooth config; every other
     * case yields null, which callers see as no printer.
     */
    private PrinterConfig preparePrinterConfig() {
        if (printerType == PrinterType.ZEBRA && printerAddress != null) {
            if (Utils.validateIp(printerAddress)) {
                return PrinterConfig.newZebraLan(printerAddress);
            } else if (Utils.validateMac(printerAddress)) {
                return PrinterConfig.newZebraBluetooth(printerAddress);
            }
        }
        return null;
    }

    /**
     * Stores a null address and UNKNOWN type, then reloads, so printerConfig ends up null.
     */
    public void removePrinterConfig() {
        printerAddress = null;
        printerType = PrinterType.UNKNOWN;

        writePreferences();
        loadPreferences();
    }

    /**
     * The address is stored even when it is neither an IP nor a MAC, but the reload then derives a
     * null printerConfig for it.
     */
    public void writePrinterConfig(String printerAddress, PrinterType printerType) {
        this.printerAddress = printerAddress;
        this.printerType = printerType;

        writePreferences();
        loadPreferences();
    }

    // endregion

    //----------------------------------------------------------------------------//
    // Key File                                                                   //
    //----------------------------------------------------------------------------//

    public AppKey readKeyFromKeys() {
        // keys.txt holds "id=key" lines; the first line whose id equals the serial number or
        // Android ID, ignoring case, supplies the key.
        String keysFileContent = app.readFromFile(getKeysFile());
        if (keysFileContent != null) {
            try {
                String[] parts = keysFileContent.split("\\r?\\n");
                for (String line : parts) {
                    // The limit of 2 splits only at the first '=', so the key part may itself
                    // contain '='.
                    String[] item = line.split("=", 2);
                    String id = item[0];
                    // A line without '=' has no second element; the resulting exception is caught
                    // below and stops the whole scan, so null is returned.
                    String key = item[1];

                    if (id.equalsIgnoreCase(app.getSerialNumber()) || id.equalsIgnoreCase(app.getAndroidId())) {
                        return AppKey.parse(key);
                    }
                }
            } catch (Exception ex) {
                // Any failure while scanning ends the search, and the method falls through to
                // return null.
                ex.printStackTrace();
            }
        }
        return null;
    }

    public AppKey readKey() {
        // The parsed key is what is returned; loadConfig stores it in the key field.
        AppKey result = AppKey.parse(app.readFromFile(getKeyFile()));
        if (this.key != null) {
            log("readKey:%s, checked:%s", this.key.toString(), Utils.checkKey(this.key));
        } else {
            log("Key not found!");
        }
        return result;
    }

    public boolean writeKey(AppKey key) {
        // A null key writes an empty string, which clears the key file; the result is whatever
        // writeToFile reports.
        return app.writeToFile(getKeyFile(), key == null ? "" : key.toString());
    }

    //----------------------------------------------------------------------------//
    // Config File                                                                //
    //----------------------------------------------------------------------------//

    private List<ConfItem> decode(String config) {
        // Returns an empty list for null text. Otherwise each line is first checked as a group
        // header and then offered to ConfItem.parse; only non-null results are kept.
        List<ConfItem> result = new ArrayList<>();
        if (config != null) {
            String[] parts = config.split("\\r?\\n");

            String groupName = null;

            // Logs "*" as the name of the initial group that holds the items before any named
            // header.
            log("GROUP: \"%s\"", "*");
            for (int i = 0; i < parts.length; i++) {
                String newGroupName = parseGroup(parts[i]);
                // parseGroup returns null for [CONFIG] and [DEFAULT_CONFIG], so those headers
                // leave the current group as it was, and items after them join whatever group is
                // active.
                if (newGroupName != null) {
                    groupName = newGroupName;
                    log("GROUP: \"%s\"", groupName);
                }

                // The line index becomes the item's position, which encode sorts by, so saving
                // keeps the items in their file order.
                ConfItem item = ConfItem.parse(parts[i], i);
                if (item != null) {
                    // Items seen before any named header keep a null group and act as global
                    // settings for every profile.
                    if (groupName != null)
                        item.setGroup(groupName);

                    result.add(item);
                }

            }

        }
        return result;
    }

    /**
     * Returns the name inside a "[...]" line, or null for anything else. The two reserved markers
     * are matched case-insensitively anywhere in the line.
     */
    private String parseGroup(String value) {

        if (value.toUpperCase().contains("[CONFIG]"))
            return null;

        if (value.toUpperCase().contains("[DEFAULT_CONFIG]"))
            return null;

        // The line is not trimmed, so a header with leading or trailing spaces is not treated as a
        // group.
        if (value.startsWith("[") && value.endsWith("]")) {

            // Drops the first and last characters: "[SSH(TELNET)]" gives "SSH(TELNET)".
            return value.substring(1, value.length() - 1);
        }
        return null;
    }

    private String encode(List<ConfItem> list) {
        StringBuilder result = new StringBuilder();
        // Sorts the caller's list in place. When saveConfig calls this, the order of configItems
        // itself changes.
        Collections.sort(list, (object1, object2) -> Integer.compare(object1.getPosition(), object2.getPosition()));
        // A group header is written before the first item of each group, so decode scopes the
        // items to their profile again.
        String group = null;
        for (ConfItem item : list) {
            if (item.getGroup() != null && !item.getGroup().equals(group))
                result.append(Utils.format("[%s]\n", item.getGroup()));
            group = item.getGroup();
            // Only item lines and named group headers are written. Lines that decode did not keep
            // as items, and the reserved markers, do not appear in the output.
            result.append(Utils.format("%s:%s\n", item.getName(), item.getValue()));
        }
        return result.toString();
    }

    public File getKeyFile() {
        return app.getFile("key.txt");
    }

    public File getKeysFile() {
        return app.getFile("keys.txt");
    }

    public File getConfigFile() {
        return app.getFile("config.txt");
    }

    /**
     * Overwrites the file with the built-in text only; configItems keeps its old contents until
     * loadConfig runs again.
     */
    public void resetConfig() {
        app.writeToFile(getConfigFile(), getDefaultConfig());
    }

    public AppKey getKey() {
        return key;
    }

    /**
     * Writes both the key file and the encoded items. A null key clears the key file.
     */
    public void saveConfig() {
        writeKey(key);
        app.writeToFile(
                getConfigFile(),
                encode(configItems));
    }

    /**
     * The keys file is set up first, then the key is read, then the config is parsed. The built-in
     * default text is passed as the second argument to readFromFile.
     */
    public void loadConfig() {

        if (app.getCurrentProfile() != null)
            log("SESSION: %s", app.getCurrentProfile());

        this.updateKeysFile();

        this.key = readKey();
        this.configItems = decode(app.readFromFile(
                getConfigFile(),
                getDefaultConfig()));
    }

    private void updateKeysFile() {
        app.initDataFile("keys.txt");
    }

    @Override
    public void log(String format, Object... args) {
        App.getInstance().log(this, format, args);
    }

    @Override
    public void logError(String message, Exception ex) {
        App.getInstance().logError(this, message, ex);
    }

    //----------------------------------------------------------------------------//
    // Config Values                                                              //
    //----------------------------------------------------------------------------//

    private List<ConfItemSession> getSessionList(List<ConfItem> list) {
        List<ConfItemSession> result = new ArrayList<>();
        for (ConfItem item : list)
            if (item instanceof ConfItemSession) {
                ConfItemSession session = (ConfItemSession) item;

                if (session.getValueTitle() != null)
                    result.add(session);

            }

        return result;
    }

    public List<ConfItemSession> getSessionList() {
        return getSessionList(configItems);
    }

    public int getOrientation() {
        // Case-insensitive: "A" gives full sensor, "L" gives landscape, "L2" gives reverse
        // landscape, and anything else, including a missing key, gives portrait.
        String orientation = findString("SESSION_SCREEN_ORIENTATION", "P");

        if (orientation.equalsIgnoreCase("A"))
            return ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
        else if (orientation.equalsIgnoreCase("L"))
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        else if (orientation.equalsIgnoreCase("L2"))
            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        else
            ///default as Portrait (P)
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    public boolean isBlinking() {
        return findBool("CURSOR_BLINKING", false);
    }

    public boolean isKeyboardLocked() {
        return findBool("VIRTUAL_KEYBOARD_LOCK", false);
    }

    public BS getBarcodeTerminator(TerminalKeys keys) {
        String value = findString("BARCODE_TERMINATOR", null);
        if (value == null) {
            return null;
        }
        return Utils.parseMappingValue(value, keys);
    }

    public BS getBarcodePrefix(TerminalKeys keys) {
        String value = findString("BARCODE_PREFIX", null);
        if (value == null) {
            return null;
        }
        return Utils.parseMappingValue(value, keys);
    }

    public int getConnectTimeout() {
        // The setting is in seconds and is returned in milliseconds: the default 30 gives 30000,
        // and the built-in config's 10 gives 10000.
        return findInt("CONNECT_TIMEOUT", 30) * 1000;
    }

    public boolean isConnectKeepAlive() {
        // Reads the KEEP_ALIVE flag. This is separate from the ConfItemKeepAlive item that
        // isKeepAlive checks.
        return findBool("KEEP_ALIVE", true);
    }

    public boolean isVirtualKeyboard() {
        // True whenever VIRTUAL_KEYBOARD names at least one layout, including "all".
        return getVirtualKeyboardList().size() > 0;
    }

    public String getCharset() {
        return findString("CHARSET_NAME", null);
    }

    /**
     * Builds a new list on every call. With no profile, all items are returned. With a profile,
     * that profile's items are kept (group compared ignoring case), and a global item is dropped
     * when the profile has an item of the same name. For the built-in config and profile
     * "SSH(TELNET)", CONNECT_TIMEOUT stays, SSH's TEXT_SIZE is used, and the SAP group's items are
     * excluded.
     */
    private List<ConfItem> getConfigItems() {
        if (app.getCurrentProfile() == null)
            return this.configItems;
        else {
            List<ConfItem> result = new ArrayList<>();
            for (ConfItem ci : this.configItems) {
                if (ci.getGroup() == null) {
                    if (!containsItemWithProfile(ci.getName(), app.getCurrentProfile()))
                        result.add(ci);
                } else if (ci.getGroup().equalsIgnoreCase(app.getCurrentProfile())) {
                    result.add(ci);
                }
            }
            return result;
        }
    }

    /**
     * Scans the unfiltered list, so the check sees every group whatever the current profile.
     */
    private boolean containsItemWithProfile(String name, String profileName) {
        for (ConfItem ci : this.configItems)
            if (ci.getName().equalsIgnoreCase(name)
                    && ci.getGroup() != null
                    && ci.getGroup().equalsIgnoreCase(profileName)
            ) {
                return true;
            }
        return false;
    }


    /**
     * Takes the mappings from the active items, then adds a default control-key mapping for each
     * key combination not already mapped.
     */
    public List<ConfItemMapping> getMappingList() {
        List<ConfItemMapping> list = new ArrayList<>();
        for (ConfItem item : getConfigItems())
            if (item instanceof ConfItemMapping) {
                list.add((ConfItemMapping) item);
            }

        // Ctrl plus a letter maps to that letter's ASCII code minus 0x40, so A (0x41) gives 0x01
        // and Z (0x5A) gives 0x1A. A mapping from the config for the same pair wins, because
        // checkMapping adds only when the pair is absent.
        checkMapping(list, "CTRL", "A", "[0x01]");
        checkMapping(list, "CTRL", "B", "[0x02]");
        checkMapping(list, "CTRL", "C", "[0x03]");
        checkMapping(list, "CTRL", "D", "[0x04]");
        checkMapping(list, "CTRL", "E", "[0x05]");
        checkMapping(list, "CTRL", "F", "[0x06]");
        checkMapping(list, "CTRL", "G", "[0x07]");
        checkMapping(list, "CTRL", "H", "[0x08]");
        checkMapping(list, "CTRL", "I", "[0x09]");
        checkMapping(list, "CTRL", "J", "[0x0A]");
        checkMapping(list, "CTRL", "K", "[0x0B]");
        checkMapping(list, "CTRL", "L", "[0x0C]");
        checkMapping(list, "CTRL", "M", "[0x0D]");
        checkMapping(list, "CTRL", "N", "[0x0E]");
        checkMapping(list, "CTRL", "O", "[0x0F]");
        checkMapping(list, "CTRL", "P", "[0x10]");
        checkMapping(list, "CTRL", "Q", "[0x11]");
        checkMapping(list, "CTRL", "R", "[0x12]");
        checkMapping(list, "CTRL", "S", "[0x13]");
        checkMapping(list, "CTRL", "T", "[0x14]");
        checkMapping(list, "CTRL", "U", "[0x15]");
        checkMapping(list, "CTRL", "V", "[0x16]");
        checkMapping(list, "CTRL", "W", "[0x17]");
        checkMapping(list, "CTRL", "X", "[0x18]");
        checkMapping(list, "CTRL", "Y", "[0x19]");
        checkMapping(list, "CTRL", "Z", "[0x1A]");
        checkMapping(list, "CTRL", "[", "[0x1B]");
        checkMapping(list, "CTRL", "\\", "[0x1C]");
        checkMapping(list, "CTRL", "]", "[0x1D]");
        checkMapping(list, "CTRL", "^", "[0x1E]");
        checkMapping(list, "CTRL", "_", "[0x1F]");
        checkMapping(list, "CTRL", "?", "[0x1F]");

        return list;
    }

    /**
     * The pair is compared ignoring case, so a config entry such as "ctrl+a" suppresses the
     * default. Otherwise a "CTRL+A:[0x01]" line is built and parsed at position 0, and the cast
     * relies on ConfItem.parse returning a mapping item for that form.
     */
    private void checkMapping(List<ConfItemMapping> list, String firstKey, String secondKey, String data) {
        for (ConfItemMapping m : list) {
            if (m.getFirstKey().equalsIgnoreCase(firstKey)
                    && m.getSecondKey().equalsIgnoreCase(secondKey))
                return;
        }

        String item = Utils.format("%s+%s:%s", firstKey, secondKey, data);
        list.add((ConfItemMapping) ConfItem.parse(item, 0));
    }

    /**
     * Collects every weight rule active for the current profile, in list order.
     */
    public List<ConfItemBarcodeWeightRule> getBarcodeWeightRules() {
        List<ConfItemBarcodeWeightRule> list = new ArrayList<>();
        for (ConfItem item : getConfigItems())
            if (item instanceof ConfItemBarcodeWeightRule) {
                list.add((ConfItemBarcodeWeightRule) item);
            }
        return list;
    }

    public String getUpdateUrl() {
        String result = findString("UPDATE_URL", "http://downloads.example/files/SyroNix/TE");
        // Removes a single trailing slash, so a value ending in "/TE/" becomes ".../TE" and
        // callers can append "/name".
        if (result.endsWith("/")) result = result.substring(0, result.length() - 1);
        return result;
    }

    public String getAutoStartProfile() {
        return findString("AUTOSTART", null);
    }

    public int getTerminalCols() {
        // A stored 0 is treated like the 256 default, so 0 never reaches the terminal size.
        int result = findInt("TERMINAL_COLS", 256);
        return result == 0 ? 256 : result;
    }

    public int getTerminalRows() {
        int result = findInt("TERMINAL_ROWS", 256);
        return result == 0 ? 256 : result;
    }

    public String getTextScaleMode() {
        // TEXT_SIZE doubles as a mode word: "x", "y" and "auto" (any case) are returned in lower
        // case, and every other value, numbers included, gives "fixed".
        String size = findString("TEXT_SIZE", "fixed").trim();
        if (size.equalsIgnoreCase("x"))
            return "x";
        else if (size.equalsIgnoreCase("y"))
            return "y";
        else if (size.equalsIgnoreCase("auto"))
            return "auto";
        else
            return "fixed";
    }

    public int getTextSize() {
        // Reads the same TEXT_SIZE key as a number. A missing key gives 0, which isTextAutoSize
        // treats as automatic.
        return findInt("TEXT_SIZE", 0);
    }

    public boolean isTextAutoSize() {
        return getTextSize() == 0;
    }

    /**
     * Returns the first match in the profile-filtered list. Because overridden global items are
     * already removed, a profile value wins; within one group, the earlier line wins.
     */
    private String findString(String key, String def) {
        for (ConfItem item : getConfigItems())
            if (item.getName().equalsIgnoreCase(key))
                return item.getValue();
        return def;
    }

    private int findInt(String key, int def) {
        for (ConfItem item : getConfigItems())
            if (item.getName().equalsIgnoreCase(key))
                return item.getValueInt();
        return def;
    }

    private double findDouble(String key, double def) {
        for (ConfItem item : getConfigItems())
            if (item.getName().equalsIgnoreCase(key))
                return item.getValueDouble();
        return def;
    }

    private boolean findBool(String key, boolean def) {
        for (ConfItem item : getConfigItems())
            if (item.getName().equalsIgnoreCase(key))
                return item.getValueBool();
        return def;
    }

    /**
     * Returns the default when the key is missing; otherwise Utils.toColor converts the text and
     * gets the same default as its fallback.
     */
    private int findColor(String key, int def) {
        String value = null;

        for (ConfItem item : getConfigItems())
            if (item.getName().equalsIgnoreCase(key)) {
                value = item.getValue();
                break;
            }

        if (value == null) return def;
        return Utils.toColor(value, def);
    }

    public BS getAnswerBack(TerminalKeys keys) {
        // The default is the quoted text "' '", not null, so with the key absent the quoted form
        // is still handed to parseMappingValue. The null check only applies to an item whose value
        // is null.
        String value = findString("ANSWERBACK", "' '");
        if (value == null) return null;
        return Utils.parseMappingValue(value, keys);
    }

    public BS getOnConnectData(TerminalKeys keys) {
        // The raw value is converted by parseMappingValue with the given keys; a missing key gives
        // null.
        String value = findString("AUTOLOGIN_CILY_ON_CONNECT", null);
        if (value == null) return null;
        return Utils.parseMappingValue(value, keys);
    }

    /**
     * True when the code starts with any configured prefix; with no prefixes configured it is
     * false.
     */
    public boolean isScanHelperBarcode(String code) {
        for (String s : getScanHelperPrefixList()) {
            if (code.startsWith(s))
                return true;
        }
        return false;
    }

    /**
     * Reads single-quoted tokens and ignores spaces and any other characters outside quotes. A
     * quote opens a token only when at least two characters follow it, and the token runs to the
     * next quote: "'AB' 'CD'" gives AB and CD.
     */
    public List<String> getScanHelperPrefixList() {
        List<String> result = new ArrayList<>();

        String value = findString("SCANHELPER_PREFIX", "");

        for (int i = 0; i < value.length(); i++) {
            switch (value.charAt(i)) {
                case ' ':
                    break;
                case '\'':
                    if (i + 2 < value.length()) {
                        if (value.indexOf('\'', i + 1) != -1) {
                            result.add(value.substring(i + 1, value.indexOf('\'', i + 1)));
                            // Moves i to the closing quote, so the loop's increment resumes just
                            // after it and the closing quote is not read as a new opening.
                            i = value.indexOf('\'', i + 1);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    public boolean isScanHelper() {
        return getScanHelperAddress() != null;
    }

    /**
     * Splits at ':' and uses only the first two parts. "scanner : 5000" is rebuilt as
     * "scanner:5000"; a missing key or invalid parts give null.
     */
    public String getScanHelperAddress() {
        String value = findString("SCANHELPER_HOST", null);
        if (value != null) {
            String[] addr = value.split(":");
            String host = addr[0].trim();
            int port = addr.length > 1 ? Utils.toInt(addr[1].trim()) : 0;

            // Host and port are both trimmed, and the result is rebuilt as "host:port". An empty
            // host, a missing port or a port of 0 or less counts as no scan helper.
            if (host.length() > 0 && port > 0) {
                return Utils.format("%s:%d", host, port);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public String getScanHelperIp() {
        String adr = getScanHelperAddress();
        if (adr != null) {
            // Splits the rebuilt "host:port" string, so index 0 is always the trimmed host.
            return adr.split(":")[0];
        } else {
            return null;
        }
    }

    public int getScanHelperPort() {
        String adr = getScanHelperAddress();
        if (adr != null) {
            // Index 1 exists here, because getScanHelperAddress returns non-null only with a port
            // part greater than 0.
            return Utils.toInt(adr.split(":")[1]);
        } else {
            return 0;
        }
    }

    /**
     * The leading marker is ignored by parseGroup, so the lines before the first named header are
     * global. Each bracketed header below names a group whose items apply only when that name is
     * the current profile.
     */
    public String getDefaultConfig() {
        return "[DEFAULT_CONFIG]\n" +
                "SESSION_SSH:203.0.113.10:49001 SSH(TELNET) 'sshuser' 'PASSWORD_PLACEHOLDER'\n" +
                "SESSION_WEB:http://203.0.113.10:8080/ WEB PRINTING EXAMPLE\n" +
                "SESSION_WEB:https://downloads.example/files/emc-demo/logon.html SAP LOGON EXAMPLE\n" +
                " \n" +
                "CONNECT_TIMEOUT: 10\n" +
                "PREVENT_SLEEP: TRUE\n" +
                "FULL_SCREEN_MODE: true\n" +
                " \n" +
                "VIRTUAL_KEYBOARD: [FN] [NUM] [ASCII] [CLASSIC]\n" +
                "VIRTUAL_KEYBOARD_LOCK: false \n" +
                "[WEB PRINTING EXAMPLE]\n" +
                "SESSION_SCREEN_ORIENTATION: P\n" +
                "ENABLE_TRIGGER_BUTTON: false\n" +
                "TRIGGER_TIMEOUT: 5\n" +
                " \n" +
                "[SAP LOGON EXAMPLE]\n" +
                "PAGE_SCALE: 1.2\n" +
                "SESSION_SCREEN_ORIENTATION: A\n" +
                "WEB_SCROLL_ENABLED: false\n" +
                "REMEMBER_FORM_DATA: false\n" +
                "ENABLE_OVERRIDE_CSS: true\n" +
                "ENABLE_OVERRIDE_JS: false\n" +
                "CSS_FILE: file:///storage/emulated/0/Android/data/com.syronix.te/files/web/my.css\n" +
                "ACCEPT_COOKIES: true\n" +
                "IGNORE_UNTRUSTED_CERTIFICATES: false\n" +
                "ONSTART_CLEAR_CACHE: true\n" +
                "ONSTART_CLEAR_COOKIES: true\n" +
                "ENABLE_TRIGGER_BUTTON: false\n" +
                "TRIGGER_TIMEOUT: 0\n" +
                "ENABLE_SOFT_KEYBOARD: true\n" +
                "MY_USER_AGENT_STRING: 'EMC'\n" +
                " \n" +
                "[SSH(TELNET)]\n" +
                "SESSION_SCREEN_ORIENTATION: P\n" +
                "CHARSET_NAME: UTF-8\n" +
                "TEXT_SIZE: AUTO\n" +
                "TERMINAL_COLS: 30\n" +
                "TERMINAL_ROWS: 25\n";
    }

    public int getTriggerTimeout() {
        // Never returns less than 1: a configured 0, as in the SAP group of the built-in text,
        // becomes 1, and the missing-key default is 5.
        return Math.max(findInt("TRIGGER_TIMEOUT", 5), 1);
    }

    /**
     * Parses VIRTUAL_KEYBOARD the same way getVirtualKeyboardList does, and reports only whether
     * the token "all" is present.
     */
    public boolean isVirtualKeyboardAll() {
        List<String> result = new ArrayList<>();

        String value = findString("VIRTUAL_KEYBOARD", "");
        if (value.trim().length() > 0) {
            try {
                String[] parts;
                // Brace syntax is used when any '{' appears; otherwise brackets are used. "[FN]
                // [NUM]" loses its '[' characters, becomes "FN] NUM]", splits at ']' into "FN" and
                // " NUM", and yields fn and num after trimming and lower-casing.
                if (value.contains("{")) {
                    parts = value.replace("{", "").trim().split(Pattern.quote("}"));
                } else {
                    parts = value.replace("[", "").trim().split(Pattern.quote("]"));
                }

                for (String part : parts) {
                    if (!part.trim().isEmpty())
                        result.add(part.trim().toLowerCase());
                }
            } catch (Exception ex) { /** IGNORE **/ }
        }
        return result.contains("all");
    }

    public List<String> getVirtualKeyboardList() {
        List<String> result = new ArrayList<>();

        String value = findString("VIRTUAL_KEYBOARD", "");
        if (value.trim().length() > 0) {
            try {
                String[] parts;
                if (value.contains("{")) {
                    parts = value.replace("{", "").trim().split(Pattern.quote("}"));
                } else {
                    parts = value.replace("[", "").trim().split(Pattern.quote("]"));
                }

                for (String part : parts) {
                    if (!part.trim().isEmpty())
                        result.add(part.trim().toLowerCase());
                }
            } catch (Exception ex) { /** IGNORE **/ }
        }

        // "all" replaces the whole list with a fixed set of layout names instead of adding to it.
        if (result.contains("all")) {
            result.clear();
            result.add("fn");
            result.add("num");
            result.add("ascii");
            result.add("fozzyfn");
            result.add("fozzynum");
            result.add("fozzy_fn_blue");
            result.add("fozzy_num_blue");
            result.add("fozzy_qwerty_blue");
            result.add("fozzy_fn_num_blue");
            result.add("omega1");
            result.add("classic");
            result.add("classic_koi8");
            result.add("tavf");
            result.add("tavk");
            result.add("tavascii");
        }

        return result;
    }

    /**
     * Returns only the first schema item active for the profile, or null.
     */
    public ConfItemSchema getColorScheme() {
        for (ConfItem item : getConfigItems()) {
            if (item instanceof ConfItemSchema)
                return (ConfItemSchema) item;
        }
        return null;
    }

    public int getTextColor() {
        // The same default is given as text for a missing key and as the parse fallback for an
        // unreadable value.
        return Utils.parseHexColor(findString("TEXT_COLOR", "#ff39ff14"), 0xFF39FF14);
    }

    public int getBgColor() {
        return Utils.parseHexColor(findString("BACKGROUND_COLOR", "#ff000000"), Color.BLACK);
    }

    public int getCursorColor() {
        return Utils.parseHexColor(findString("CURSOR_COLOR", "#ffffffff"), Color.WHITE);
    }

    public int getColMargin() {
        return findInt("TERMINAL_COL_MARGIN", 0);
    }

    public int getRowMargin() {
        return findInt("TERMINAL_ROW_MARGIN", 0);
    }

    public String getReplyDomainPhrase() {
        return findString("AUTO_DOMAIN_PHRASE", null);
    }

    public String getReplyLoginPhrase() {
        return findString("AUTO_LOGIN_PHRASE", null);
    }

    public String getReplyPasswordPhrase() {
        return findString("AUTO_PASSWORD_PHRASE", null);
    }

    public BS getReplyDomainData(TerminalKeys keys) {
        String value = findString("AUTO_DOMAIN", null);
        if (value == null) return null;
        return Utils.parseMappingValue(value, keys);
    }

    public BS getReplyLoginData(TerminalKeys keys) {
        String value = findString("AUTO_LOGIN", null);
        if (value == null) return null;
        return Utils.parseMappingValue(value, keys);
    }

    public BS getReplyPasswordData(TerminalKeys keys) {
        String value = findString("AUTO_PASSWORD", null);
        if (value == null) return null;
        return Utils.parseMappingValue(value, keys);
    }


    public boolean isFullScreen() {
        return findBool("FULL_SCREEN_MODE", true);
    }

    public boolean isAntialias() {
        return findBool("TEXT_ANTIALIAS", true);
    }

    public boolean isPreventSleep() {
        return findBool("PREVENT_SLEEP", false);
    }

    public String getWlanIndicator() {
        return findString("SHOW_WLAN_INDICATOR", "low");
    }

    /**
     * "auto" is returned as "manual", and any unknown word falls back to "right".
     */
    public String getKeyboardStickTo() {
        String value = findString("VIRTUAL_KEYBOARD_STICK_TO", "right");
        if (value.equalsIgnoreCase("bottom"))
            return "bottom";
        else if (value.equalsIgnoreCase("auto"))
            return "manual";
        else if (value.equalsIgnoreCase("manual"))
            return "manual";
        else
            return "right";
    }

    public float getKeyboardAlpha() {
        // With t the result of cutInt(value, 0, 99), alpha is (100 - t) * 0.01, so the default 20
        // gives 0.8.
        int trans = findInt("VIRTUAL_KEYBOARD_TRANSPARENCY", 20);
        trans = Utils.cutInt(trans, 0, 99);
        return (100 - trans) * 0.01f;
    }

    public int getKeyboardHeight() {
        // The configured value, default 43, is passed through cutInt with bounds 35 and 85.
        return Utils.cutInt(
                findInt("VIRTUAL_KEYBOARD_HEIGHT", 43),
                35,
                85
        );
    }

    public int getKeyboardWidth() {
        return Utils.cutInt(
                findInt("VIRTUAL_KEYBOARD_WIDTH", 35),
                20,
                85
        );
    }

    public int getAutoSizeXTo() {
        // TEXT_AUTOSIZE_X_UP_TO is read here as a number, while isAutoXtoKeyboard reads the same
        // key for the words "auto" or "keyboard".
        return Utils.cutInt(
                findInt("TEXT_AUTOSIZE_X_UP_TO", 100),
                20,
                200
        );
    }

    public int getAutoSizeYTo() {
        return Utils.cutInt(
                findInt("TEXT_AUTOSIZE_Y_UP_TO", 100),
                20,
                200
        );
    }

    public boolean isAutoXtoKeyboard() {
        // Trimmed and compared ignoring case; a missing key gives "", so the result is false.
        String param = findString("TEXT_AUTOSIZE_X_UP_TO", "").trim();
        return param.equalsIgnoreCase("auto") || param.equalsIgnoreCase("keyboard");
    }

    public boolean isAutoYtoKeyboard() {
        String param = findString("TEXT_AUTOSIZE_Y_UP_TO", "").trim();
        return param.equalsIgnoreCase("auto") || param.equalsIgnoreCase("keyboard");
    }

    public List<ConfItemAutoReply> getAutoReplyList() {
        List<ConfItemAutoReply> result = new ArrayList<>();
        for (ConfItem item : getConfigItems())
            if (item instanceof ConfItemAutoReply) {
                result.add((ConfItemAutoReply) item);
            }
        return result;
    }

    public List<ConfItemScanReply> getScanReplyList() {
        List<ConfItemScanReply> result = new ArrayList<>();
        for (ConfItem item : getConfigItems())
            if (item instanceof ConfItemScanReply) {
                result.add((ConfItemScanReply) item);
            }
        return result;
    }

    /**
     * Handles a scanned code that starts with the app's config prefix. The rest is decoded as
     * config text and returned only if it has at least one titled session and no session title has
     * more than three spaces as counted by getCharCount. "A B C D" passes, "A B C D E" gives null.
     */
    public String parseConfigBarcode(String callsign) {
        if (callsign.startsWith(app.getConfigPrefix())) {
            String callsignConfig = callsign.substring(app.getConfigPrefix().length());
            List<ConfItemSession> sessionList = getSessionList(decode(callsignConfig));
            //Check
            if (sessionList.isEmpty()) {
                return null;
            } else {
                for (ConfItemSession session : sessionList) {
                    if (Utils.getCharCount(session.getValueTitle(), ' ') > 3)
                        return null;

                }
                return callsignConfig;
            }
        } else {
            return null;
        }
    }

    public String getUserAgentString() {
        String ua = findString("MY_USER_AGENT_STRING", null);
        // Removes every single quote, so "'agent'" becomes agent; a missing key stays null.
        return ua == null ? ua : ua.replace("'", "");
    }

    public long getWebTimeout() {
        ///HTTP_TIMEOUT:30 (sec)
        int timeout = findInt("HTTP_TIMEOUT", 30);
        // The long literal makes the multiplication run in long, so a large seconds value cannot
        // overflow int: 30 gives 30000.
        return timeout * 1000L;
    }

    public boolean ignoreUntrustedCertWarning() {
        return findBool("IGNORE_UNTRUSTED_CERTIFICATES", false);
    }

    public boolean isCssEnableOverride() {
        return findBool("ENABLE_OVERRIDE_CSS", false);
    }

    public boolean isJsEnableOverride() {
        return findBool("ENABLE_OVERRIDE_JS", false);
    }

    public String getJsUseJSFile() {
        return findString("JS_FILE", null);
    }

    public double getUixPageScaleSize() {
        return findDouble("PAGE_SCALE", 1.0);
    }

    public String getCssUseCSSFile() {
        return findString("CSS_FILE", null);
    }

    public boolean isUixSoftKeyboard() {
        ///ENABLE_SOFT_KEYBOARD:true
        return findBool("ENABLE_SOFT_KEYBOARD", true);
    }

    public boolean isScannerTriggerButton() {
        return findBool("ENABLE_TRIGGER_BUTTON", true);
    }

    public int getUixProgressColor() {
        return findColor("PROGRESS_COLOR", Color.parseColor("#FFD81B60"));
    }

    public int getUixIndicatorFillColor() {
        return findColor("INDICATOR_FILL_COLOR", Color.BLACK);
    }

    public int getUixIndicatorBackgroundColor() {
        return findColor("INDICATOR_BACK_COLOR", Color.parseColor("#00000000"));
    }

    public boolean isWebAcceptCookies() {///ACCEPT_COOKIES:true
        return findBool("ACCEPT_COOKIES", true);
    }

    public boolean isWebClearCacheOnStart() {///ONSTART_CLEAR_CACHE:true
        return findBool("ONSTART_CLEAR_CACHE", true);
    }

    public boolean isWebDeleteCookiesOnStart() {///ONSTART_CLEAR_COOKIES:true
        return findBool("ONSTART_CLEAR_COOKIES", true);
    }

    public boolean isWebRememberFormData() { ///REMEMBER_FORM_DATA:true
        return findBool("REMEMBER_FORM_DATA", true);
    }

    public boolean isUixAllowScroll() { ///WEB_SCROLL_ENABLED:true
        return findBool("WEB_SCROLL_ENABLED", true);
    }

    public String getWebErrorPage() { ///WEB_ERROR_PAGE:myerror.html
        // With no WEB_ERROR_PAGE item, the default is a file URL for badlink.html under the app's
        // web folder.
        return findString("WEB_ERROR_PAGE", getExtFilePath("badlink.html"));
    }

    private String getExtFilePath(String filename) {
        try {
            File extStore = new File(app.getFilesDir(), "web/" + filename);
            return "file://" + extStore;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The first ConfItemCalculator in the active items supplies the key, prefix, enabled flag and
     * auto flag; with none, these getters return null or false.
     */
    public String getCalculatorKey() {
        for (ConfItem item : getConfigItems()) {
            if (item instanceof ConfItemCalculator)
                return ((ConfItemCalculator) item).getKeycode();
        }
        return null;
    }

    public String getCalculatorPrefix() {
        for (ConfItem item : getConfigItems()) {
            if (item instanceof ConfItemCalculator)
                return ((ConfItemCalculator) item).getPrefix();
        }
        return null;
    }

    public String getCalculatorConfirmKey() {

        // Returns the keycode of the first calculator key of type CONFIRM; the cancel and title
        // getters below scan the same way for their type.
        for (ConfItem item : getConfigItems()) {
            if (item instanceof ConfItemCalculatorKey) {
                ConfItemCalculatorKey key = (ConfItemCalculatorKey) item;
                if (key.getType() == ConfItemCalculatorKey.CalculatorKeyType.CONFIRM)
                    return key.getKeycode();
            }

        }

        return null;
    }

    public String getCalculatorCancelKey() {

        for (ConfItem item : getConfigItems()) {
            if (item instanceof ConfItemCalculatorKey) {
                ConfItemCalculatorKey key = (ConfItemCalculatorKey) item;
                if (key.getType() == ConfItemCalculatorKey.CalculatorKeyType.CANCEL)
                    return key.getKeycode();
            }

        }

        return null;
    }

    public String getCalculatorConfirmTitle() {

        for (ConfItem item : getConfigItems()) {
            if (item instanceof ConfItemCalculatorKey) {
                ConfItemCalculatorKey key = (ConfItemCalculatorKey) item;
                if (key.getType() == ConfItemCalculatorKey.CalculatorKeyType.CONFIRM)
                    return key.getTitle();
            }

        }

        return null;
    }

    public String getCalculatorCancelTitle() {

        for (ConfItem item : getConfigItems()) {
            if (item instanceof ConfItemCalculatorKey) {
                ConfItemCalculatorKey key = (ConfItemCalculatorKey) item;
                if (key.getType() == ConfItemCalculatorKey.CalculatorKeyType.CANCEL)
                    return key.getTitle();
            }

        }

        return null;
    }

    public boolean isCalculatorEnabled() {
        for (ConfItem item : getConfigItems()) {
            if (item instanceof ConfItemCalculator)
                return ((ConfItemCalculator) item).isEnabled();
        }
        return false;
    }

    public boolean isCalculatorAuto() {
        for (ConfItem item : getConfigItems()) {
            if (item instanceof ConfItemCalculator)
                return ((ConfItemCalculator) item).isAuto();
        }
        return false;
    }

    public ConfItemCalculatorCond.Condition getCalculatorCondition() {
        for (ConfItem item : getConfigItems()) {
            if (item instanceof ConfItemCalculatorCond)
                return ((ConfItemCalculatorCond) item).getCondition();
        }
        return null;
    }

    public String getCalculatorMask() {
        String value = findString("CALCULATOR_MASK", null);
        // parseAmpersVal is applied only when a mask is configured; a missing key gives null.
        return value == null ? null : Utils.parseAmpersVal(value);
    }

    ///CALCULATOR_WARNING_TEXT:WRONG BARCODE!

    public String getCalculatorWarningText() {
        return Utils.parseAmpersVal(findString("CALCULATOR_WARNING_TEXT", "WRONG BARCODE!"));
    }

    public TerminalType getTerminalType() {
        // Case-insensitive. The default is VT220, and any value other than VT52, VT100 or VT220
        // gives AUTO.
        String type = findString("TERMINAL_TYPE", "VT220");
        if (type.equalsIgnoreCase("VT52")) {
            return TerminalType.VT52;
        } else if (type.equalsIgnoreCase("VT100")) {
            return TerminalType.VT100;
        } else if (type.equalsIgnoreCase("VT220")) {
            return TerminalType.VT220;
        } else {
            return TerminalType.AUTO;
        }
    }

    public ConfItemKeepAlive getKeepAlive() {
        for (ConfItem item : getConfigItems()) {
            if (item instanceof ConfItemKeepAlive)
                return (ConfItemKeepAlive) item;
        }
        return null;
    }

    public BS getKeepAliveData(TerminalKeys keys) {
        // Returns null unless a keep-alive item exists with an interval above 0; only then is
        // getKeepAlive's result dereferenced.
        if (!isKeepAlive()) {
            return null;
        }
        return getKeepAlive().getVal(keys);
    }

    public boolean isKeepAlive() {
        ConfItemKeepAlive keepalive = getKeepAlive();
        return keepalive != null && keepalive.getInterval() > 0;
    }

    public int getUixOrientation() {
        // Returns full-sensor orientation regardless of any setting; getOrientation is the
        // configurable variant.
        return ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
    }
}
