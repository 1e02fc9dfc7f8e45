package com.valdalia.iwi.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.valdalia.iwi.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The text codes of the emoticons and the smiley pictures that show them in chat text.
 */
public final class Emoticons {

	private static final String[] CODES = {
		":)", ":(", ";)", ":D", ":P", ":O", ":'(", ":*", "B)", ":|", ">:(", "<3",
	};

	private static final int[] DRAWABLES = {
		R.drawable.emo_smile, R.drawable.emo_sad, R.drawable.emo_wink, R.drawable.emo_grin,
		R.drawable.emo_tongue, R.drawable.emo_surprised, R.drawable.emo_cry, R.drawable.emo_kiss,
		R.drawable.emo_cool, R.drawable.emo_neutral, R.drawable.emo_angry, R.drawable.emo_heart,
	};

	/**
	 * The codes in the order the emoticon grid shows them.
	 */
	public static final List<String> emoticon_list;

	private static final Map<String, Integer> drawableForCode = new HashMap<String, Integer>();

	private static final int longestCode;

	static {
		List<String> list = new ArrayList<String>();
		int longest = 0;
		for (int i = 0; i < CODES.length; i++) {
			list.add(CODES[i]);
			drawableForCode.put(CODES[i], DRAWABLES[i]);
			longest = Math.max(longest, CODES[i].length());
		}
		emoticon_list = Collections.unmodifiableList(list);
		longestCode = longest;
	}

	private Emoticons() {
	}

	/**
	 * Returns text with each emoticon code shown as its smiley picture. Scanning goes left to right
	 * and takes the longest code that starts at each place, so ">:(" is not read as ":(".
	 */
	public static Spannable getSmiledText(Context context, String text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		int i = 0;
		while (i < text.length()) {
			int matched = 0;
			for (int len = Math.min(longestCode, text.length() - i); len > 0; len--) {
				Integer drawable = drawableForCode.get(text.substring(i, i + len));
				if (drawable != null) {
					builder.setSpan(new ImageSpan(context, drawable), i, i + len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					matched = len;
					break;
				}
			}
			i += matched > 0 ? matched : 1;
		}
		return builder;
	}
}
