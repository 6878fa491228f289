/*
 * A configuration item that takes a prefix from between the first '(' and the last ')' of its
 * name. For example, "BARCODE_WEIGHT_RULE(27)" gives "27".
 */
package com.syronix.te.conf;

import com.syronix.te.utils.Utils;

public class ConfItemBarcodeWeightRule extends ConfItem {
	
	private String prefix;
	
	public ConfItemBarcodeWeightRule(int position, String name, String value) {
		super(position, name, value);
		
		decode();
	}
	
	/**
	 * Without both parentheses the error is logged and prefix stays null.
	 */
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

	public String getPrefix() {
		return prefix;
	}
	
}
