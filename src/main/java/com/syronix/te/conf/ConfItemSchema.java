/*
 * A configuration item that decodes three comma-separated colours from its value: text, background
 * and cursor. Each is read through Utils.parseHexColor with its own fallback colour.
 */
package com.syronix.te.conf;

import android.graphics.Color;

import com.syronix.te.utils.Utils;

import java.util.regex.Pattern;

public class ConfItemSchema extends ConfItem {
	
	private int colorText, colorBg, colorCursor;

	public int getColorText() {
		return colorText;
	}
	

	public int getColorBg() {
		return colorBg;
	}
	

	public int getColorCursor() {
		return colorCursor;
	}
	
	
	public ConfItemSchema(int position, String name, String value) {
		super(position, name, value);
		
		decode();
	}
	
	private void decode() {
		try {
			// Fewer than three parts throws, and the catch then sets all three defaults. Parts
			// beyond the third are ignored.
			String data[] = getValue().split(Pattern.quote(","));
			if (data.length < 3) throw new IllegalArgumentException();
			
			colorText = Utils.parseHexColor(data[0].trim(), 0xFF39FF14);
			colorBg = Utils.parseHexColor(data[1].trim(), Color.BLACK);
			colorCursor = Utils.parseHexColor(data[2].trim(), Color.WHITE);
		
		} catch (Exception e) {
			logError(Utils.format("decode(%s)", getValue()), e);
			
			colorText = 0xFF39FF14;
			colorBg = Color.BLACK;
			colorCursor = Color.WHITE;
		}
	}
	
	private void encode() {}

}
