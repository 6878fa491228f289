/*
 * A configuration item whose name is a key or key combination and whose value is the data to send.
 * decode splits the name on "+" into a list of key names.
 */
package com.syronix.te.conf;

import com.syronix.te.TerminalKeys;
import com.syronix.te.telnet.BS;
import com.syronix.te.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ConfItemMapping extends ConfItem {
	
	private List<String> keyList;
	
	public ConfItemMapping(int position, String name, String value) {
		super(position, name, value);
		
		decode();
	}
	
	private void decode() {
		try {
			// The list is created before the loop, so it exists even if a later step throws.
			keyList = new ArrayList<>();
			
			// Example: "CTRL + [A]" splits into "CTRL " and " [A]". Each part goes through
			// Utils.removeBrackets and trim, and empty parts are skipped.
			String[] keys = getName().split(Pattern.quote("+"));
			for (String key : keys) {
				key = Utils.removeBrackets(key);
				key = key.trim();
				if (key.isEmpty()) continue;
				
				keyList.add(key);
			}

		} catch (Exception e) {
			logError(Utils.format("decode(%s)", getValue()), e);
		}
	}
	
	
	private void encode() {}
	
	public BS getData(TerminalKeys tk) {
		return Utils.parseMappingValue(getValue(), tk);
	}
	
	public List<String> getKeyList() {
		return keyList;
	}
	
	/**
	 * Returns an empty string when there is no such entry; for example, "F1" gives first "F1" and
	 * second "".
	 */
	public String getFirstKey() {
		return keyList.isEmpty() ? "" : keyList.get(0);
	}
	
	public String getSecondKey() {
		return keyList.size() < 2 ? "" : keyList.get(1);
	}

}
