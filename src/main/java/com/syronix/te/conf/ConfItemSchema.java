package com.syronix.te.conf;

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
			// The value holds three comma-separated hex colours: text, background, cursor. Extra
			// fields are ignored.
			String data[] = getValue().split(Pattern.quote(","));
			if (data.length < 3) throw new IllegalArgumentException();
			
			colorText = Utils.parseHexColor(data[0].trim(), -12976364);
			colorBg = Utils.parseHexColor(data[1].trim(), -16777216);
			colorCursor = Utils.parseHexColor(data[2].trim(), -1);
		
		} catch (Exception e) {
			logError(Utils.format("decode(%s)", getValue()), e);
			
			// Keep these equal to the fallbacks passed to parseHexColor above. Fewer than three
			// fields resets all three colours.
			colorText = -12976364;
			colorBg = -16777216;
			colorCursor = -1;
		}
	}
	
	private void encode() {}

}
