/*
 * A configuration item that decodes a screen condition from a value of the form "[col,row,text]".
 * getCondition returns null unless the value had brackets and split into exactly three parts.
 */
package com.syronix.te.conf;

import com.syronix.te.utils.Utils;

import java.util.regex.Pattern;

public class ConfItemCalculatorCond extends ConfItem {
	
	private Condition trigger;
	
	public ConfItemCalculatorCond(int position, String name, String value) {
		super(position, name, value);
		
		decode();
	}
	
	private void decode() {
		try {
			// value format: [col,row,text]
			if (getValue().startsWith("[") && getValue().endsWith("]")) {
				// Example: "[5,2,Total]" gives data {"5","2","Total"}. The Condition takes its
				// text from data[2], row from data[1] and col from data[0], so col 5 and row 2. A
				// comma inside the text gives more than three parts, and no condition is set.
				String data[] = getValue().substring(1, getValue().length() - 1).trim().split(Pattern.quote(","));
				if (data.length == 3) {
					trigger = new Condition(Utils.parseAmpersVal(data[2]), Utils.toInt(data[1]), Utils.toInt(data[0]));
				}
			}
		} catch (Exception e) {
			logError(Utils.format("decode(%s)", getValue()), e);
		}
	}
	
	public Condition getCondition() {
		return trigger;
	}
	
	private void encode() {}
	
	/**
	 * The screen position and text to match, all set by the constructor.
	 */
	public static class Condition {
		
		public String text;
		public int row;
		public int col;
		
		public Condition(String text, int row, int col) {
			this.text = text;
			this.row = row;
			this.col = col;
		}
		
	}

}
