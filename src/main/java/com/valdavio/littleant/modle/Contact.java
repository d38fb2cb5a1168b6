/*
 * Works out the grouping letter of a contact: a stored sortLetters wins, otherwise letterOf
 * derives it from getName again on every call.
 */
package com.valdavio.littleant.modle;

import java.io.Serializable;
import java.text.Collator;
import java.util.Locale;

/** A contact in an A-Z list: sortLetters is "A".."Z" from the first letter (pinyin for Chinese) of getName(), else "#". */
public class Contact implements Serializable {
    private static final String BOUNDS = "阿芭擦搭蛾发噶哈击喀垃妈拿哦啪期然撒塌挖昔压匝";
    private static final String LETTERS = "ABCDEFGHJKLMNOPQRSTWXYZ";

    /**
     * Null means derive the letter on each call; setSortLetters(null) goes back to deriving it.
     */
    private String sortLetters;

    /**
     * Returns null here, so without an override the derived letter is "#".
     */
    public String getName() {
        return null;
    }

    public String getSortLetters() {
        return sortLetters != null ? sortLetters : letterOf(getName());
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    static String letterOf(String name) {
        if (name == null || name.trim().length() == 0) return "#";
        char c = name.trim().charAt(0);
        // ASCII characters are upper-cased and kept only if they are letters: " bob" gives "B",
        // "7x" gives "#".
        if (c < 128) {
            c = Character.toUpperCase(c);
            return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
        }
        if (!Character.isIdeographic(c)) return "#";
        Collator collator = Collator.getInstance(Locale.CHINA);
        String s = String.valueOf(c);
        if (collator.compare(s, BOUNDS.substring(0, 1)) < 0) return "A";
        // BOUNDS and LETTERS line up by index, 23 each, and i never drops below 0: a character
        // sorting at or after BOUNDS[22] gives "Z", and one between BOUNDS[7] and BOUNDS[8] gives
        // LETTERS[7], "H".
        int i = BOUNDS.length() - 1;
        while (i > 0 && collator.compare(s, BOUNDS.substring(i, i + 1)) < 0) i--;
        return String.valueOf(LETTERS.charAt(i));
    }
}
