/*
 * Static text helpers for titles, artist names, file names, durations, dates and styled spans. The
 * date methods share stringToDate, which returns null instead of throwing, and each caller turns
 * that null into its own fallback.
 */
package com.mk.music.utils;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.CharacterStyle;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtils {

	public static String safeFileName(String name) {
		// Punctuation, brackets, dots and hyphens become spaces, slashes and apostrophes are
		// dropped, & becomes "and" and $ becomes "S"; the result then goes through Html.fromHtml.
		// A null name throws.
		String fileName = name.replaceAll("[|,;:+=!@#%\\*\\?\"\\[<\\]>\\.\\(\\)\\-]", " ");
		fileName = fileName.replaceAll("[/']", "");
		fileName = fileName.replaceAll("[&]", "and");
		fileName = fileName.replaceAll("[$]", "S");

		Spanned arFileName = Html.fromHtml(fileName);

		return arFileName.toString();
	}

	public static String removeProductionAndFeaturingText(String title) {
		// The non-greedy patterns remove each bracketed group separately, so "Song (feat. X)
		// [Prod. Y]" becomes "Song  " with its spaces kept.
		return (title != null) ? title.replaceAll("(\\(.*?\\))", "").replaceAll("(\\[.*?\\])", "") : "";
	}

	public static String removeProduction(String title) {
		return (title != null) ? title.replaceAll("(\\[.*?\\])", "") : "";
	}

	public static String removeFeaturedArtist(String name) {
		String newName = "";

		if (name != null) {
			newName = name;
			// Every pattern is tested against the original name, and a later match overwrites an
			// earlier one; the text before the marker is kept, so "Drake feat. Rihanna" gives
			// "Drake " with a trailing space.
			if (name.matches(".*\\bft\\..*")) {
				newName =  Arrays.asList(name.split("\\bft\\.")).get(0);
			}
			if (name.matches(".*\\bFt\\..*")) {
				newName =  Arrays.asList(name.split("\\bFt\\.")).get(0);
			}
			if (name.matches(".*\\bft\\b.*")) {
				newName =  Arrays.asList(name.split("\\bft\\b")).get(0);
			}
			if (name.matches(".*\\bFt\\b.*")) {
				newName =  Arrays.asList(name.split("\\bFt\\b")).get(0);
			}
			if (name.matches(".*\\bFeat\\..*")) {
				newName =  Arrays.asList(name.split("\\bFeat\\.")).get(0);
			}
			if (name.matches(".*\\bfeat\\..*")) {
				newName =  Arrays.asList(name.split("\\bfeat\\.")).get(0);
			}
			if (name.matches(".*\\bfeat\\b.*")) {
				newName =  Arrays.asList(name.split("\\bfeat\\b")).get(0);
			}
			if (name.matches(".*\\bFeat\\b.*")) {
				newName =  Arrays.asList(name.split("\\bFeat\\b")).get(0);
			}
			if (name.matches(".*\\bFeaturing\\..*")) {
				newName =  Arrays.asList(name.split("\\bFeaturing\\.")).get(0);
			}
			if (name.matches(".*\\bfeaturing\\..*")) {
				newName =  Arrays.asList(name.split("\\bfeaturing\\.")).get(0);
			}
			if (name.matches(".*\\bFeaturing\\b.*")) {
				newName =  Arrays.asList(name.split("\\bFeaturing\\b")).get(0);
			}
			if (name.matches(".*\\bfeaturing\\b.*")) {
				newName =  Arrays.asList(name.split("\\bfeaturing\\b")).get(0);
			}
		}

		return newName;
	}

	// TODO: figure out a way to get this working..
	public static int getTextSize(String title){
		return 0;
	}
	
	public static String truncateWithElipsize(String title, int maxLength){
		String result = title;

		if (title == null) {
			result = "";
		} else if (title.length() > (maxLength + 1)){
			result = title.substring(0, maxLength) + "...";
		}

		return result;
	}

	public static String getDuration(String time) {
		// Integer.valueOf throws on non-numeric input; 3725 seconds gives "01:02:05".
		int hrs = Integer.valueOf(time) / 3600;
		int mins = (Integer.valueOf(time) % 3600) / 60;
		int secs = Integer.valueOf(time) % 60;
		return intToString(hrs, 2) + ":" + intToString(mins, 2) + ":" + intToString(secs, 2);
	}

	static String intToString(int num, int digits) {
		assert digits > 0 : "Invalid number of digits";

		// create variable length array of zeros
		char[] zeros = new char[digits];
		Arrays.fill(zeros, '0');
		// format number as String
		DecimalFormat df = new DecimalFormat(String.valueOf(zeros));

		return df.format(num);
	}
	
	public static String extractTags(String tag, String html){
		// The tag goes into the regex unescaped. Only the first non-empty body on a single line is
		// returned.
		Pattern pattern = Pattern.compile("<" + tag + ">(.+?)</" + tag + ">");
		Matcher matcher = pattern.matcher(html);
		
		if (!matcher.find()) {
			return "";
		}
		
		return matcher.group(1);
	}
	
	public static String truncateWithElipsizes(int strLength, String text) {
		int sourceLength = text.length();
		// Reduce the length so the elipsize characters can be added without extending the length
		if(sourceLength > strLength) {
			// For limits of 3 or more the result fits strLength, so 15 characters with a limit of
			// 10 become 7 plus "...". Below 3 the result is just "...".
			text = text.substring(0, Math.max(0, strLength-3)) + "...";
		}
		
		return text;
	}
	
	public static Date stringToDate(String strDate) {
		return stringToDate("EEE MMM dd HH:mm:ss zzz yyyy", strDate);
	}
	
	public static Date stringToDate(String dateFormat, String strDate) {
		Date date = null;
		
		// The English locale lets day and month names parse on any device locale.
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
		
		try {
			date = sdf.parse(strDate);
		} catch (Exception e) {}
		
		return date;
	}
	
	public static String relativeDate(String date) {
		Date dateAdd = stringToDate(date);
		if (dateAdd == null) {
			return date;
		}
		long difference = dateAdd.getTime();
		
		// A 1000 ms resolution lets spans under a minute show in seconds.
		return DateUtils.getRelativeTimeSpanString(difference, System.currentTimeMillis(), 1000L).toString();
	}
	
	public static String relativeDate(Long date) {
		return DateUtils.getRelativeTimeSpanString(date, System.currentTimeMillis(), 1000L).toString();
	}
	
	public static int daysOld(String strDate) {
		Date date = stringToDate(strDate);
		if (date == null) {
			return -1;
		}
		return daysOld(date.getTime());
	}
	
	public static int daysOld(Long date) {
		final long cur = System.currentTimeMillis();
		final long diff = cur - date;
		// Integer division truncates, so 36 hours counts as 1 day, and future dates give zero or
		// negative values.
		final int days = (int) (diff / 1000 / 60 / 60 / 24);
		
		return days;
	}
	
	public static String reformatDate(String strDate, String dateFormat1, String dateFormat2) {
		// This uses the default locale. The same parsed date is then formatted with the second
		// pattern.
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat1);
		
		Date date = null;
		
		try {
			date = sdf.parse(strDate);
		} catch (Exception e) {
			return strDate;
		}
		
		sdf.applyPattern(dateFormat2);
		return sdf.format(date);
	}
	
	public static CharSequence setSpanBetweenTokens(CharSequence text, String token, CharacterStyle... cs) {
		// Start and end refer to the points where the span will apply
		int tokenLen = token.length();
		// For "a **b** c" with token "**", start is 2 + 2 = 4 and end is 5, so the span covers
		// "b"; only the first pair of tokens is handled.
		int start = text.toString().indexOf(token) + tokenLen;
		int end = text.toString().indexOf(token, start);

		if (start > -1 && end > -1) {
			// Copy the spannable string to a mutable spannable string
			SpannableStringBuilder ssb = new SpannableStringBuilder(text);
			for (CharacterStyle c : cs) {
				ssb.setSpan(c, start, end, 0);
			}
			// Delete the tokens before and after the span
			ssb.delete(end, end + tokenLen);
			// The closing token is deleted first so that start still locates the opening token.
			ssb.delete(start - tokenLen, start);

			text = ssb;
		}

		return text;
	}
}
