/*
 * Holds one name/value pair read from a key string and prints it back as "name=value". parse takes
 * either a bare key, stored under the name "KEY", or a "name=value" pair split at the first '='.
 */
package com.syronix.te.conf;

import com.syronix.te.utils.Utils;

public class AppKey {
	
	private String name;
	private String value;

	public AppKey(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * Examples: "abc" gives KEY=abc and "a=b=c" gives name "a", value "b=c". For null or "", the
	 * missing array slot throws, the catch swallows it and null is returned.
	 */
	public static AppKey parse(String keyIn) {
		if (keyIn != null && keyIn.length() > 0 && !keyIn.contains("=")) return new AppKey("KEY", keyIn);
		
		try {
			String[] data = {};
			if (keyIn != null) {
				data = keyIn.split("=", 2);
			}
			String name = data[0];
			String value = data[1];
			
			return new AppKey(name, value);
		} catch (Exception e) {}
		
		return null;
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

	public void setValue(String value) {
		this.value = value;
	}
	
	@Override
	public String toString() {
		return Utils.format("%s=%s", name, value);
	}

}
