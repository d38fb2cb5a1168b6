package com.valdavio.littleant.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers for shared content.
 */
public class TextViewUtils {
    private static final TextViewUtils INSTANCE = new TextViewUtils();
    private static final Pattern URL = Pattern.compile("(https?|ftp)://[-A-Za-z0-9+&@#/%?=~_|!:,.;]*[-A-Za-z0-9+&@#/%=~_|]");

    public static TextViewUtils getInstance() {
        return INSTANCE;
    }

    /** The first http(s)/ftp link in the text, or "" when there is none. */
    public String patternUrl(String text) {
        if (text == null) {
            return "";
        }
        Matcher m = URL.matcher(text);
        return m.find() ? m.group() : "";
    }
}
