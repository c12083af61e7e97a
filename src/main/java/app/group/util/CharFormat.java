package app.group.util;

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
}
