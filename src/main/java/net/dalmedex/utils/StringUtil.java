package net.dalmedex.utils;

import javax.vecmath.Color3f;

/**
 * Parses the text values written to settings files.
 */
public class StringUtil {

	/**
	 * Reads a colour written as "x,y,z" component text.
	 * @return the colour, or null when the text is not three numbers.
	 */
	public static Color3f parseColor(String text) {
		if (text == null)
			return null;
		String[] parts = text.split(",");
		if (parts.length != 3)
			return null;
		try {
			return new Color3f(Float.parseFloat(parts[0].trim()), Float.parseFloat(parts[1].trim()), Float.parseFloat(parts[2].trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * @return the number in the text, or defaultValue when the text is not a number.
	 */
	public static float parseFloat(String text, float defaultValue) {
		if (text == null)
			return defaultValue;
		try {
			return Float.parseFloat(text.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
