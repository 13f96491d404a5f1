/*
 * Static helpers that turn loosely formatted strings into numbers, booleans and lists, hash and
 * AES-encrypt bytes, and convert between date-time strings, field arrays and epoch milliseconds in
 * the default time zone. Number parsing runs through toIntOrDefault and toLongOrDefault, which
 * strip stray characters first. toBooleanOrDefault and splitToIntegers build on toIntOrDefault.
 * Date strings go parseDateTime then fieldsToMillis, and the reverse path is formatDateTime,
 * formatWithPattern, toDateFields. The shared debug flag decides whether a missing input prints a
 * stack trace or goes to the Android log.
 */
package com.lanvolio.unixbased.common;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DataConverter {

	/**
	 * When true, empty-input failures print a stack trace; otherwise they are logged as warnings
	 * only if AppConfig.logEnabled is set. As a mutable static it affects every caller at once.
	 */
	public static boolean debug = false;

	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();

		for (byte b : bytes) {
			// Masking with 0xFF stops sign extension, so byte -1 gives "ff" rather than
			// "ffffffff"; padding makes 0x0A give "0a", so output is two chars per byte.
			String st = Integer.toHexString(b & 0xFF);
			if (st.length() < 2) {
				sb.append("0");
			}
			sb.append(st);
		}
		return sb.toString();
	}

	/**
	 * Null input returns an empty string instead of a hash; otherwise the result is 64 lowercase
	 * hex chars.
	 */
	public static String sha256(String value) {
		if (value == null) {
			new Exception("Failed to encode SHA-256. No input.").printStackTrace();
			return "";
		}
		return hashString(value, "SHA-256");
	}

	public static String hashString(String value, String algo) {
		String result = "";
		try {
			MessageDigest sha = MessageDigest.getInstance(algo);
			// getBytes() uses the platform default charset, so non-ASCII input can hash
			// differently across platforms.
			sha.update(value.getBytes());
			result = bytesToHex(sha.digest());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static boolean toBoolean(String value) {
		return toBooleanOrDefault(value, false);
	}

	public static boolean toBooleanOrDefault(String value, boolean defaultValue) {
		if (value == null || value.isEmpty()) {
			if (debug) {
				new Exception("Failed to convert boolean. No value.").printStackTrace();
			}
			else if (AppConfig.logEnabled) {
				Log.w("DS_Convert", "Failed to convert boolean. No value.");
			}
			return defaultValue;
		}

		value = value.trim();
		if (value.length() < 1) {
			return defaultValue;
		}

		if (value.equalsIgnoreCase("true")) {
			return true;
		}
		else if (value.equalsIgnoreCase("false")) {
			return false;
		}
		else {
			// Any other text is read as a number, with nonzero meaning true: "2" gives true, while
			// "yes" strips to no digits, becomes 0 and gives false, not the default.
			return toIntOrDefault(value, 0) != 0;
		}
	}

	public static List<Integer> toIntegerList(String integers) {
		return splitToIntegers(integers, ",");
	}

	/**
	 * A genuine -1 and a failed parse both return -1.
	 */
	public static int toInt(String value) {
		return toIntOrDefault(value, -1);
	}

	public static int toIntOrDefault(String value, int defaultValue) {
		if (value == null || value.isEmpty()) {
			if (debug) {
				new Exception("Failed to convert integer. No value.").printStackTrace();
			}
			else if (AppConfig.logEnabled) {
				Log.w("DS_Convert", "Failed to convert integer. No value.");
			}
			return defaultValue;
		}

		// Keeping only digits and '-' lets "12 px" parse as 12 and "1,000" as 1000, and turns
		// "1.5" into 15. "1-2" keeps its inner minus, and a value beyond int range fails too; both
		// end in NumberFormatException and the default.
		String number = value.trim().replaceAll("[^0-9-]", "");
		if (number.length() < 1) {
			return defaultValue;
		}
		try {
			return Integer.valueOf(number);
		}
		catch (NumberFormatException e) {
			e.printStackTrace();
			return defaultValue;
		}
	}

	public static long toLong(String value) {
		return toLongOrDefault(value, -1);
	}

	public static long toLongOrDefault(String value, long defaultValue) {
		if (value == null || value.isEmpty()) {
			if (debug) {
				new Exception("Failed to convert long. No value.").printStackTrace();
			}
			else if (AppConfig.logEnabled) {
				Log.w("DS_Convert", "Failed to convert long. No value.");
			}
			return defaultValue;
		}

		// Same stripping as toIntOrDefault, with long range.
		String number = value.trim().replaceAll("[^0-9-]", "");
		if (number.length() < 1) {
			return defaultValue;
		}
		try {
			return Long.valueOf(number);
		}
		catch (NumberFormatException e) {
			e.printStackTrace();
			return defaultValue;
		}
	}

	public static List<String> toStringList(String value) {
		return splitToStrings(value, ",");
	}

	public static List<String> splitToStrings(String value, String regex) {
		List<String> result = new ArrayList<>();

		// Both failure paths return an empty mutable list, never null.
		if (value == null || value.isEmpty()) {
			if (debug) {
				new Exception("Failed to convert string to string array. No value.").printStackTrace();
			}
			else if (AppConfig.logEnabled) {
				Log.w("DS_Convert", "Failed to convert string to string array. No value.");
			}
			return result;
		}
		if (regex == null || regex.isEmpty()) {
			if (debug) {
				new Exception("Failed to convert string to string array. No value.").printStackTrace();
			}
			else if (AppConfig.logEnabled) {
				Log.w("DS_Convert", "Failed to convert string to string array. No regex.");
			}
			return result;
		}

		// The value is trimmed before splitting and each piece after, and blank pieces are
		// dropped, so " a, ,b " gives [a, b]. regex is a Java regular expression, so "." or "|"
		// must be escaped.
		for (String s : value.trim().split(regex)) {
			if (s != null && s.trim().length() > 0) {
				result.add(s.trim());
			}
		}

		return result;
	}

	public static List<Integer> splitToIntegers(String value, String regex) {
		List<Integer> result = new ArrayList<>();

		if (value == null || value.isEmpty()) {
			if (debug) {
				new Exception("Failed to convert string to integer array. No value.").printStackTrace();
			}
			else if (AppConfig.logEnabled) {
				Log.w("DS_Convert", "Failed to convert string to integer array. No value.");
			}
			return result;
		}
		if (regex == null || regex.isEmpty()) {
			if (debug) {
				new Exception("Failed to convert string to integer array. No value.").printStackTrace();
			}
			else if (AppConfig.logEnabled) {
				Log.w("DS_Convert", "Failed to convert string to integer array. No regex.");
			}
			return result;
		}

		for (String s : value.trim().split(regex)) {
			if (s != null && s.trim().length() > 0) {
				// Pieces with no digits become 0 instead of being skipped, so "1,x,3" gives [1, 0,
				// 3].
				result.add(toIntOrDefault(s, 0));
			}
		}

		return result;
	}

	/**
	 * AES in CBC mode with PKCS5 padding needs a 16-byte IV and a 16, 24 or 32-byte key. Any
	 * failure inside the try, such as a bad key size, returns null.
	 */
	public static byte[] aesEncrypt(byte[] iv, byte[] keyBytes, byte[] data) {

		IvParameterSpec ivParams = new IvParameterSpec(iv);
		SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");

		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key, ivParams);
			return cipher.doFinal(data);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A wrong key, IV or padding makes doFinal throw, and the method returns null.
	 */
	public static byte[] aesDecrypt(byte[] iv, byte[] keyBytes, byte[] data) {

		IvParameterSpec ivParams = new IvParameterSpec(iv);
		SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");

		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key, ivParams);
			return cipher.doFinal(data);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Six or more ints are read as year, month, day, hour, minute and second, and any extras are
	 * ignored. Three to five ints use only the date, at midnight, so (y, m, d, 10) drops the hour.
	 * Fewer than three return 0.
	 */
	public static long dateToMillis(int... datas) {
		if (datas.length > 5) {
			return fieldsToMillis(datas[0], datas[1], datas[2], datas[3], datas[4], datas[5]);
		}
		else if (datas.length > 2) {
			return fieldsToMillis(datas[0], datas[1], datas[2], 0, 0, 0);
		}
		return 0;
	}

	public static long fieldsToMillis(int yyyy, int MM, int dd, int hh, int mm, int ss) {
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		// Zeroing first clears the millisecond field, which set() leaves alone, so the current
		// time's milliseconds don't leak in.
		cal.setTimeInMillis(0);
		// Months arrive 1-based and Calendar's are 0-based, so 1 maps to January; the default
		// lenient Calendar rolls out-of-range fields over.
		cal.set(yyyy, (MM - 1), dd, hh, mm, ss);
		long result = cal.getTimeInMillis();
		return result - (result % 1000);
	}

	/**
	 * format selects one of the fixed-position layouts noted in the switch; separators are not
	 * checked, and an unknown code returns 0.
	 */
	public static long parseDateTime(String dateTime, int format) {
		if (dateTime == null) {
			new Exception("Failed to convert date-time to ms. No dateTime.").printStackTrace();
			return 0;
		}

		// Fields the layout lacks stay 0 and reach fieldsToMillis as 0.
		int yyyy = 0, MM = 0, dd = 0;
		int hh = 0, mm = 0, ss = 0;
		try {
			switch (format) {

				// hh:mm
				case 33536512:
					hh = Integer.parseInt(dateTime.substring(0, 2));
					mm = Integer.parseInt(dateTime.substring(3, 5));
					break;

				// hh:mm:ss
				case 33536513:
					ss = Integer.parseInt(dateTime.substring(6, 8));
					hh = Integer.parseInt(dateTime.substring(0, 2));
					mm = Integer.parseInt(dateTime.substring(3, 5));
					break;

				// MM-dd
				case 33536528:
					MM = Integer.parseInt(dateTime.substring(0, 2));
					dd = Integer.parseInt(dateTime.substring(3, 5));
					break;

				// yyyy-MM-dd
				case 33536544:
					yyyy = Integer.parseInt(dateTime.substring(0, 4));
					MM = Integer.parseInt(dateTime.substring(5, 7));
					dd = Integer.parseInt(dateTime.substring(8, 10));
					break;

				// yyyy-MM-dd hh:mm
				case 33536545:
					hh = Integer.parseInt(dateTime.substring(11, 13));
					mm = Integer.parseInt(dateTime.substring(14, 16));
					yyyy = Integer.parseInt(dateTime.substring(0, 4));
					MM = Integer.parseInt(dateTime.substring(5, 7));
					dd = Integer.parseInt(dateTime.substring(8, 10));
					break;

				// yyyy-MM-dd hh:mm:ss
				case 33536546:
					ss = Integer.parseInt(dateTime.substring(17, 19));
					hh = Integer.parseInt(dateTime.substring(11, 13));
					mm = Integer.parseInt(dateTime.substring(14, 16));
					yyyy = Integer.parseInt(dateTime.substring(0, 4));
					MM = Integer.parseInt(dateTime.substring(5, 7));
					dd = Integer.parseInt(dateTime.substring(8, 10));
					break;

				// yyyyMMddhhmmss
				case 33536547:
					yyyy = Integer.parseInt(dateTime.substring(0, 4));
					MM = Integer.parseInt(dateTime.substring(4, 6));
					dd = Integer.parseInt(dateTime.substring(6, 8));
					hh = Integer.parseInt(dateTime.substring(8, 10));
					mm = Integer.parseInt(dateTime.substring(10, 12));
					ss = Integer.parseInt(dateTime.substring(12, 14));
					break;

				default:
					return 0;
			}
		}
		catch (IndexOutOfBoundsException | NumberFormatException e) {
			// On a short or non-numeric string, fields parsed before the failure keep their
			// values, the rest stay 0, and a time is still returned.
			if (debug) {
				e.printStackTrace();
			}
			else if (AppConfig.logEnabled) {
				Log.e("DS_Convert", "Invalid data: " + dateTime + " (" + format + ")");
			}
		}
		return fieldsToMillis(yyyy, MM, dd, hh, mm, ss);
	}

	/**
	 * Uses the same codes as parseDateTime; any other code, including the one for yyyy-MM-dd
	 * hh:mm:ss, takes the default pattern.
	 */
	public static String formatDateTime(long ms, int format) {
		String formatString;
		switch (format) {
			case 33536512:
				formatString = "hh:mm";
				break;

			case 33536513:
				formatString = "hh:mm:ss";
				break;

			case 33536528:
				formatString = "MM-dd";
				break;

			case 33536544:
				formatString = "yyyy-MM-dd";
				break;

			case 33536545:
				formatString = "yyyy-MM-dd hh:mm";
				break;

			case 33536547:
				formatString = "yyyyMMddhhmmss";
				break;

			default:
				formatString = "yyyy-MM-dd hh:mm:ss";
				break;
		}

		return formatWithPattern(ms, formatString);
	}

	public static String formatWithPattern(long ms, String pattern) {
		if (pattern == null || pattern.isEmpty()) {
			new Exception("Failed to convert ms to date-time. No format.").printStackTrace();
			return "";
		}

		// hh comes from HOUR_OF_DAY, so it prints 00–23.
		int[] fields = toDateFields(ms);
		String yyyy = String.format(Locale.KOREA, "%04d", fields[0]);
		String MM = String.format(Locale.KOREA, "%02d", fields[1]);
		String dd = String.format(Locale.KOREA, "%02d", fields[2]);
		String hh = String.format(Locale.KOREA, "%02d", fields[3]);
		String mm = String.format(Locale.KOREA, "%02d", fields[4]);
		String ss = String.format(Locale.KOREA, "%02d", fields[5]);

		String MMM = monthAbbreviation(MM);

		// MMM is replaced before MM so that a three-letter token becomes "Mar" rather than "03"
		// plus a stray "M". Matching letters in literal text are replaced too.
		return pattern.replace("yyyy", yyyy)
				.replace("MMM", MMM)
				.replace("MM", MM)
				.replace("dd", dd)
				.replace("hh", hh)
				.replace("mm", mm)
				.replace("ss", ss);
	}

	/**
	 * Anything other than "01" to "12" is returned unchanged.
	 */
	private static String monthAbbreviation(String code) {
		switch (code) {
			case "01":
				return "Jan";
			case "02":
				return "Feb";
			case "03":
				return "Mar";
			case "04":
				return "Apr";
			case "05":
				return "May";
			case "06":
				return "Jun";
			case "07":
				return "Jul";
			case "08":
				return "Aug";
			case "09":
				return "Sep";
			case "10":
				return "Oct";
			case "11":
				return "Nov";
			case "12":
				return "Dec";

			default:
				return code;
		}
	}

	/**
	 * Returns seven entries: year, 1-based month, day, 24-hour hour, minute, second and
	 * millisecond, all in the default time zone.
	 */
	public static int[] toDateFields(long ms) {
		Calendar instance = Calendar.getInstance(Locale.getDefault());
		instance.setTimeInMillis(ms);
		int yyyy = instance.get(Calendar.YEAR);
		int MM = instance.get(Calendar.MONTH) + 1;
		int dd = instance.get(Calendar.DAY_OF_MONTH);
		int hh = instance.get(Calendar.HOUR_OF_DAY);
		int mm = instance.get(Calendar.MINUTE);
		int ss = instance.get(Calendar.SECOND);
		int mss = instance.get(Calendar.MILLISECOND);

		return new int[]{yyyy, MM, dd, hh, mm, ss, mss};
	}

	public static String integerListToString(List<Integer> values) {
		if (values == null || values.isEmpty()) {
			if (debug) {
				new Exception("Failed to convert integer array to string. No value.").printStackTrace();
			}
			else if (AppConfig.logEnabled) {
				Log.w("DS_Convert", "Failed to convert integer array to string. No list.");
			}
			return "";
		}

		return integersToString(values.toArray(new Integer[values.size()]));
	}

	public static String integersToString(Integer... values) {
		if (values == null || values.length < 1) {
			if (debug) {
				new Exception("Failed to convert integer array to string. No value.").printStackTrace();
			}
			else if (AppConfig.logEnabled) {
				Log.w("DS_Convert", "Failed to convert integer array to string. No list.");
			}
			return "";
		}

		StringBuilder sb = new StringBuilder();
		for (Integer value : values) {

			// The separator goes before every element but the first, so [1, 2, 3] gives "1,2,3"; a
			// null element appends "null".
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(value);
		}

		return sb.toString();
	}
}
