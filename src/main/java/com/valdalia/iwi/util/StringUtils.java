/*
 * Text helpers. Some apply CharacterStyle spans to a whole SpannableStringBuilder or to its tail.
 * Others join, truncate, or do literal pattern substitution, which getString applies to a string
 * resource.
 */
package com.valdalia.iwi.util;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;

import java.util.ArrayList;

public class StringUtils {
    public static void applySpanForSuffix(SpannableStringBuilder builder, int length,
            CharacterStyle... characterStyles) {
        // Clamped to 0 so a length longer than the text styles all of it. For text length 10 and
        // length 4, the span is 6 to 10.
        int begin = Math.max(0, builder.length() - length);
        int end = builder.length();

        for (CharacterStyle characterStyle : characterStyles) {
            builder.setSpan(characterStyle, begin, end, 0);
        }
    }

    public static SpannableStringBuilder applyStyle(CharSequence text,
            CharacterStyle... characterStyles) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        for (CharacterStyle characterStyle : characterStyles) {
            builder.setSpan(characterStyle, 0, text.length(), 0);
        }
        return builder;
    }

    public static String getString(int resId, String[] patterns,
            String[] replacements, Context context) {
        return replaceAll(context.getString(resId), patterns, replacements);
    }

    public static String join(ArrayList strings, String separator) {
        StringBuilder builder = new StringBuilder();
        if (strings.size() > 0) {
            // Elements are cast to String, so a non-String element throws ClassCastException; an
            // empty list gives "".
            builder.append((String) strings.get(0));
            int count = strings.size();
            for ( int i = 1; i < count; i++ ) {
                builder.append(separator);
                builder.append((String) strings.get(i));
            }
        }
        return builder.toString();
    }

    public static String limit(String str, int max) {
        // The cut text is trimmed and an ellipsis is added. "Hello world" with max 6 gives
        // "Hello…", so the result can reach max + 1 characters.
        return str.length() > max ? str.substring(0, max).trim().concat("\u2026") : str;
    }

    public static String replaceAll(String str, String[] pattern,
            String[] replacements) {
        String result = str;
        // Replacements run in order as literal text, so later patterns also match text inserted by
        // earlier ones. replacements must be at least as long as pattern.
        for ( int i = 0; i < pattern.length; i++ ) {
            result = result.replace(pattern[i], replacements[i]);
        }
        return result;
    }
}
