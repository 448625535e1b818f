package com.bokesoft.dee.xls.utils;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.poi.ss.usermodel.DateUtil;

/**
 * Turns the text of a date cell into a Date.
 */
public class ExcelDate {

	private static final String[] PATTERNS = { "yyyy-MM-dd", "yyyy/MM/dd", "yyyy-MM-dd HH:mm:ss",
			"yyyy/MM/dd HH:mm:ss" };

	/**
	 * A number is an Excel serial date ("43831" is 2020-01-01, "43831.5" noon that day); text is
	 * "yyyy-MM-dd" or "yyyy/MM/dd", either optionally followed by " HH:mm:ss". Anything else throws.
	 */
	public static Date parseDate(String value) {
		try {
			if (value.matches("\\d+(\\.\\d+)?")) {
				return DateUtil.getJavaDate(Double.parseDouble(value));
			}
			return DateUtils.parseDateStrictly(value.trim(), PATTERNS);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Not a date: [" + value + "]", e);
		}
	}
}
