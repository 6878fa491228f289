/*
 * A configuration item whose value holds "[interval,key,key...]". The first number is the
 * interval, and the remaining parts are rewritten as bracketed mapping text, which getVal turns
 * into bytes through Utils.parseMappingValue.
 */
package com.syronix.te.conf;

import com.syronix.te.TerminalKeys;
import com.syronix.te.telnet.BS;
import com.syronix.te.utils.Utils;

import java.util.regex.Pattern;

public class ConfItemKeepAlive extends ConfItem {
	
	private String val;
	private int interval;
	
	public ConfItemKeepAlive(int position, String name, String value) {
		super(position, name, value);
		
		decode();
	}
	
	private void decode() {
		try {
			int start = getValue().indexOf("[");
			int end = getValue().indexOf("]");

			if (start == -1 || end == -1) throw new IllegalArgumentException(getValue());

			// Only the first '[' and the first ']' are used. Example: "[30, ENTER, F1]" gives
			// interval 30 and val "[ENTER] [F1]".
			String val = getValue().substring(start + 1, end);
			
			String data[] = val.split(Pattern.quote(","));
			// With fewer than two parts, such as "[30]", the error is logged.
			if (data.length < 2) throw new IllegalArgumentException(getValue());
			interval = Utils.toInt(data[0].trim());
			
			StringBuilder b = new StringBuilder();
			for (int i = 1; i < data.length; i++) {
				b.append(Utils.format("[%s] ", data[i].trim()));
			}
			// The field is written only at the end, so after any failure val stays null. In that
			// case getInterval reports 0 and getVal returns null.
			this.val = b.toString().trim();
			
		} catch (Exception e) {
			logError(Utils.format("decode(%s)", getValue()), e);
		}
	}
	
	
	private void encode() {}
	
	public BS getVal(TerminalKeys tk) {
		if (val == null) {
			return null;
		}
		
		return Utils.parseMappingValue(val, tk);
	}
	
	public int getInterval() {
		if (val == null) {
			return 0;
		}
		
		return interval;
	}

}
