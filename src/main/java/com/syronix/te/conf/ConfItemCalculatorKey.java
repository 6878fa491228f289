/*
 * A configuration item for a calculator confirm or cancel key. The name's prefix sets the type,
 * the part of the name in parentheses is the title, and the value may name a bracketed keycode.
 */
package com.syronix.te.conf;

import com.syronix.te.utils.Utils;

public class ConfItemCalculatorKey extends ConfItem {

	public enum CalculatorKeyType { CONFIRM, CANCEL, UNKNOWN };
	
	private String title;
	private CalculatorKeyType type;
	
	public ConfItemCalculatorKey(int position, String name, String value) {
		super(position, name, value);
		
		decode();
	}
	
	/**
	 * The type is set before the try, so it is assigned even when the title cannot be read. Names
	 * that ConfItem.parse sends here always start with one of the two prefixes, so UNKNOWN comes
	 * only from direct construction.
	 */
	private void decode() {
		
		if (getName().startsWith("CALCULATOR_CONFIRM_KEY")) type = CalculatorKeyType.CONFIRM;
		else if (getName().startsWith("CALCULATOR_CANCEL_KEY")) type = CalculatorKeyType.CANCEL;
		else type = CalculatorKeyType.UNKNOWN;
		
		try {
			int startIndex = getName().indexOf("(");
			int endIndex = getName().lastIndexOf(")");

			if (startIndex == -1 || endIndex == -1) throw new IllegalArgumentException(getName());

			// Example: "CALCULATOR_CONFIRM_KEY(OK)" gives type CONFIRM and title "OK".
			title = getName().substring(startIndex + 1, endIndex);
		} catch (Exception e) {
			logError(Utils.format("decode(%s)", getValue()), e);
		}
	}
	
	
	private void encode() {}

	public String getTitle() {
		return title;
	}
	
	public CalculatorKeyType getType() {
		return type;
	}
	
	/**
	 * Same rule as ConfItemCalculator.getKeycode: brackets are required, and the KEYCODE_ prefix
	 * is checked ignoring case.
	 */
	public String getKeycode() {
		if (!getValue().startsWith("[") || !getValue().endsWith("]"))	return null;
		String keycode = getValue().substring(1, getValue().length() - 1);
		if (!keycode.toUpperCase().startsWith("KEYCODE_")) return null;
		return keycode;
	}
	
}
