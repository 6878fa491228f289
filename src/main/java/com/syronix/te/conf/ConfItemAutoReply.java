/*
 * A configuration item whose name carries a trigger text in parentheses and whose value is the
 * reply. getOut turns the reply into bytes through Utils.parseMappingValue with the given
 * TerminalKeys.
 */
package com.syronix.te.conf;

import com.syronix.te.TerminalKeys;
import com.syronix.te.telnet.BS;
import com.syronix.te.utils.Utils;

public class ConfItemAutoReply extends ConfItem {
	
	/**
	 * Text between the first '(' and the last ')' of the name; it stays null if decode fails.
	 */
	private String in;
	
	public ConfItemAutoReply(int position, String name, String value) {
		super(position, name, value);
		
		decode();
	}
	
	/**
	 * Example: "AUTO_REPLY(Ready)" gives in "Ready". A missing parenthesis throws, and the error
	 * is logged with the value.
	 */
	private void decode() {
		try {
			int startIndex = getName().indexOf("(");
			int endIndex = getName().lastIndexOf(")");

			if (startIndex == -1 || endIndex == -1) throw new IllegalArgumentException(getName());

			in = getName().substring(startIndex + 1, endIndex);
		} catch (Exception e) {
			logError(Utils.format("decode(%s)", getValue()), e);
		}
	}
	
	
	private void encode() {}
	
	public String getIn() {
		return in;
	}
	
	public BS getOut(TerminalKeys tk) {
		return Utils.parseMappingValue(getValue(), tk);
	}
	

}
