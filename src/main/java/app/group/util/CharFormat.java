package app.group.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Makes text safe to show on the one-line status display.
 */
public final class CharFormat {

    private CharFormat() {
    }

    /** A control char (such as an unset 0) shows as a blank. */
    public static char toDisplayChar(char c) {
        return Character.isISOControl(c) ? ' ' : c;
    }

    /** Null shows as empty; control chars as blanks. */
    public static String toDisplayString(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder shown = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            shown.append(toDisplayChar(text.charAt(i)));
        }
        return shown.toString();
    }

    /** The time that a message's "yyyy-MM-dd HH:mm:ss" text names, in ms; 0 when it names none. */
    public static long parseDate(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(text).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /** The last digits (at most maxDigits) of a phone number, its other chars dropped; "" for null. */
    public static String normalize(String number, int maxDigits) {
        String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
        return digits.substring(Math.max(0, digits.length() - maxDigits));
    }
}
