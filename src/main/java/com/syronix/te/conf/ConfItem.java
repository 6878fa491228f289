/*
 * Parses one "name: value" configuration line into a ConfItem, or into a subclass when the name
 * matches a known pattern. Each subclass constructor decodes extra fields from the name or value.
 * parse splits the line with parseKeyVal and tests the name against the is...Item predicates in a
 * fixed order; the first match picks the class. Every item keeps its position, raw name and raw
 * value. Typed getters convert the value on each call, and logging goes through the App singleton.
 */
package com.syronix.te.conf;

import com.syronix.te.App;
import com.syronix.te.utils.ILoggable;
import com.syronix.te.utils.Utils;

import java.io.Serializable;
import java.util.Objects;

public class ConfItem implements ILoggable, Serializable {
	
	private int position;
	private String name;
	private String value;
	/**
	 * Never set by parse. It shows in toString as a "_group" suffix and is left out of equals and
	 * hashCode.
	 */
	private String group;

	/**
	 * Exact match, ignoring case. SESSION and SESSION_TELNET both become telnet sessions in parse.
	 */
	public static boolean isSessionItem(String name) {
		return name.equalsIgnoreCase("SESSION") || name.equalsIgnoreCase("SESSION_TELNET");
	}
	
	
	public static boolean isWebSessionItem(String name) {
		return name.equalsIgnoreCase("SESSION_WEB");
	}
	
	public static boolean isSshSessionItem(String name) {
		return name.equalsIgnoreCase("SESSION_SSH");
	}
	
	/**
	 * Prefix tests like this one are case-sensitive, so "barcode_weight_rule(...)" falls through
	 * to a plain ConfItem.
	 */
	public static boolean isBarcodeWeightRuleItem(String name) {
		return name.startsWith("BARCODE_WEIGHT_RULE");
	}
	
	public static boolean isCalculatorItem(String name) {
		return name.startsWith("CALCULATOR_ENABLE");
	}
	
	public static boolean isCalculatorCondition(String name) {
		return name.equalsIgnoreCase("CALCULATOR_CONDITIONS");
	}
	
	public static boolean isCalculatorKeyItem(String name) {
		return name.startsWith("CALCULATOR_CONFIRM_KEY") || name.startsWith("CALCULATOR_CANCEL_KEY");
	}
	
	public static boolean isSchemeItem(String name) {
		return name.startsWith("COLOR_SHEMA");
	}

	public static boolean isKeepAliveItem(String name) {
		return name.startsWith("KEEPALIVE");
	}
	
	public ConfItem() {}
	
	public ConfItem(int position, String name, String value) {
		this.position = position;
		this.name = name;
		this.value = value;
	}
	
	public static boolean isAutoReplyItem(String name) {
		return name.startsWith("AUTO_REPLY");
	}
	
	public static boolean isScanReplyItem(String name) {
		return name.startsWith("BARCODE_TO_COMMAND");
	}
	
	/**
	 * Splits at the first colon outside a quoted part of the name. Later colons belong to the
	 * value, so "a:b:c" gives key "a" and value "b:c". Both halves are trimmed. Returns null for
	 * null, empty or colon-free input.
	 */
	private static KeyVal parseKeyVal(String value) {
		if (value == null) return null;
		if (value.length() == 0) return null;
		if (!value.contains(":")) return null;
		
		int len = value.length();
		StringBuilder key = new StringBuilder();
		StringBuilder val = new StringBuilder();
		
		int phase = 0; // 0 - name, 1 - value
		
		for (int i = 0; i < len; i++) {
			char c = value.charAt(i);
			
			// quoted part of the name is taken as is
			if (phase == 0 && c == '\'' && i + 2 < len && value.indexOf('\'', i + 1) != -1) {
				// Example: for "'A:B' : x", the quote at 0 jumps i to the closing quote at 4 and
				// the key gets "A:B" with its colon kept. The later colon then starts the value
				// "x". The quotes themselves are dropped, and a quote is honoured only if at least
				// two characters follow it.
				int start = i + 1;
				i = value.indexOf('\'', start);
				key.append(value.substring(start, i));
				continue;
			}
			
			if (c == ':' && phase == 0) {
				phase = 1;
			} else if (phase == 0) {
				key.append(c);
			} else {
				val.append(c);
			}
		}
		
		return new KeyVal(key.toString().trim(), val.toString().trim());
	}
	
	/**
	 * A name counts as a mapping if it starts with KEYCODE_, equals a listed key ignoring case, or
	 * starts with a listed key plus "+". The "+" test is case-sensitive: "ctrl" matches, "CTRL+A"
	 * matches, "ctrl+A" does not. "F10+X" matches through the F10 entry, not F1.
	 */
	public static boolean isMappingItem(String name) {
		if (name.startsWith("KEYCODE_")) return true;
		
		String mappingData[] = { "1", "2", "3", "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10", "F11", "F12", "ESC", "ENTER", "BKSP", "TAB", "DOWN", "UP", "LEFT", "RIGHT", "CTRL", "SHIFT" };
		for (int i = 0; i < mappingData.length; i++) {
			if (name.equalsIgnoreCase(mappingData[i])) {
				return true;
			}
			if (name.startsWith(mappingData[i] + "+")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Lines shorter than three characters, lines without a colon and lines starting with two
	 * backslashes give null without logging. Otherwise the first matching predicate below wins, so
	 * their order decides the class. Any exception that reaches the catch is logged with the raw
	 * line and position, and null is returned.
	 */
	public static ConfItem parse(String value, int position) {
		if (value == null) return null;
		if (value.length() < 3) return null;
		if (!value.contains(":")) return null;
		if (value.startsWith("\\\\")) return null;
		
		ConfItem item = null;
		try {
			KeyVal keyVal = parseKeyVal(value);
			
			if (keyVal == null) throw new IllegalArgumentException(value);
			
			// Example: "F1+TAB: [ENTER]" is neither a scan nor an auto reply, so it matches
			// isMappingItem and becomes a ConfItemMapping named "F1+TAB".
			if (isScanReplyItem(keyVal.key)) {
				item = new ConfItemScanReply(position, keyVal.key, keyVal.val);
			} else if (isAutoReplyItem(keyVal.key)) {
				item = new ConfItemAutoReply(position, keyVal.key, keyVal.val);
			} else if (isMappingItem(keyVal.key)) {
				item = new ConfItemMapping(position, keyVal.key, keyVal.val);
			} else if (isSessionItem(keyVal.key)) {
				item = new ConfItemSession(position, keyVal.key, keyVal.val, "telnet");
			} else if (isWebSessionItem(keyVal.key)) {
				item = new ConfItemSession(position, keyVal.key, keyVal.val, "web");
			} else if (isSshSessionItem(keyVal.key)) {
				item = new ConfItemSession(position, keyVal.key, keyVal.val, "ssh");
			} else if (isBarcodeWeightRuleItem(keyVal.key)) {
				item = new ConfItemBarcodeWeightRule(position, keyVal.key, keyVal.val);
			} else if (isCalculatorItem(keyVal.key)) {
				item = new ConfItemCalculator(position, keyVal.key, keyVal.val);
			} else if (isCalculatorKeyItem(keyVal.key)) {
				item = new ConfItemCalculatorKey(position, keyVal.key, keyVal.val);
			} else if (isCalculatorCondition(keyVal.key)) {
				item = new ConfItemCalculatorCond(position, keyVal.key, keyVal.val);
			} else if (isSchemeItem(keyVal.key)) {
				item = new ConfItemSchema(position, keyVal.key, keyVal.val);
			} else if (isKeepAliveItem(keyVal.key)) {
				item = new ConfItemKeepAlive(position, keyVal.key, keyVal.val);
			} else {
				item = new ConfItem(position, keyVal.key, keyVal.val);
			}

		} catch (Exception e) {
			App.getInstance().logError(null, Utils.format("ConfigItem->parse(%s, %d)", value, position), e);
			return null;
		}
		
		return item;
	}
	
	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getValue() {
		return value;
	}
	
	/**
	 * These convert through Utils on every call; the stored value stays a string.
	 */
	public boolean getValueBool() {
		return Utils.toBool(value);
	}
	
	public int getValueInt() {
		return Utils.toInt(value);
	}
	
	public double getValueDouble() {
		return Utils.toDouble(value);
	}
	
	public void setValue(String value) {
		this.value = value;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}
	
	@Override
	public String toString() {
		// Example: position 3 with group "net" gives "[3_net] NAME=value"; with no group it gives
		// "[3] NAME=value".
		return Utils.format("[%d%s] %s=%s", position, (group == null ? "" : "_" + group), name, value);
	}
	
	@Override
	public void log(String format, Object ... args) {
		App.getInstance().log(this, format, args);
	}

	@Override
	public void logError(String message, Exception e) {
		App.getInstance().logError(this, message, e);
	}
	
	/**
	 * Group is not included, so items that differ only in group are equal. ConfItemSession
	 * overrides both methods.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(getPosition(), getName(), getValue());
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ConfItem)) return false;
		
		ConfItem item = (ConfItem) obj;
		return item.getPosition() == getPosition() && item.getName().equals(getName()) && item.getValue().equals(getValue());
	}
	
	/**
	 * Holds the trimmed key and value halves from parseKeyVal; used only inside parse.
	 */
	private static class KeyVal {
		
		public String key;
		public String val;
		
		public KeyVal(String key, String val) {
			this.key = key;
			this.val = val;
		}
		
		@Override
		public String toString() {
			return Utils.format("%s:%s", key, val);
		}
		
	}
	
}
