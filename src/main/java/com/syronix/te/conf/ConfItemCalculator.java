/*
 * A configuration item that reads a prefix from the part of its name in parentheses and a trigger
 * from its value. The trigger is either "[ON_SCAN]" or a bracketed KEYCODE_ name; either one makes
 * the item enabled.
 */
package com.syronix.te.conf;

import com.syronix.te.utils.Utils;

public class ConfItemCalculator extends ConfItem {
	
	private String prefix;
	
	private void decode() {
		try {
			int startIndex = getName().indexOf("(");
			int endIndex = getName().lastIndexOf(")");

			if (startIndex == -1 || endIndex == -1) throw new IllegalArgumentException(getName());

			prefix = getName().substring(startIndex + 1, endIndex);
		} catch (Exception e) {
			logError(Utils.format("decode(%s)", getValue()), e);
		}
	}
	
	
	private void encode() {}
	
	public ConfItemCalculator(int position, String name, String value) {
		super(position, name, value);
		
		decode();
	}
	
	public String getPrefix() {
		return prefix;
	}
	
	/**
	 * The match ignores case, so "[on_scan]" also counts.
	 */
	public boolean isAuto() {
		return getValue().equalsIgnoreCase("[ON_SCAN]");
	}
	
	public boolean isKeycode() {
		return getKeycode() != null;
	}
	
	public boolean isEnabled() {
		return isAuto() || isKeycode();
	}
	
	/**
	 * Example: "[keycode_f5]" passes because the prefix test upper-cases, and it returns
	 * "keycode_f5" in its original case. "KEYCODE_F5" without brackets returns null.
	 */
	public String getKeycode() {
		if (!getValue().startsWith("[") || !getValue().endsWith("]"))	return null;
		String keycode = getValue().substring(1, getValue().length() - 1);
		if (!keycode.toUpperCase().startsWith("KEYCODE_")) return null;
		return keycode;
	}
	
}
