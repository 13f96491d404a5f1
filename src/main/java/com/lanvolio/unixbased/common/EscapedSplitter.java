package com.lanvolio.unixbased.common;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regular expression helpers and the soft keyboard helper.
 */
public class EscapedSplitter {

	private static Pattern compile(String regex, boolean ignoreCase) {
		return Pattern.compile(regex, ignoreCase ? Pattern.CASE_INSENSITIVE : 0);
	}

	/**
	 * The capture groups of the first match (group 1 at index 0), or null when there is none.
	 */
	public static String[] match(String regex, String input, boolean ignoreCase) {
		Matcher matcher = compile(regex, ignoreCase).matcher(input);
		if (!matcher.find()) {
			return null;
		}
		String[] groups = new String[matcher.groupCount()];
		for (int i = 0; i < groups.length; i++) {
			groups[i] = matcher.group(i + 1);
		}
		return groups;
	}

	/**
	 * Every match in the input, or null when there is none.
	 */
	public static String[] findAll(String regex, String input, boolean ignoreCase) {
		Matcher matcher = compile(regex, ignoreCase).matcher(input);
		ArrayList<String> found = new ArrayList<>();
		while (matcher.find()) {
			found.add(matcher.group());
		}
		return found.isEmpty() ? null : found.toArray(new String[0]);
	}

	public static void hideKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		if (focus == null) {
			focus = activity.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
	}
}
