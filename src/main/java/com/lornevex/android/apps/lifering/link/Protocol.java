package com.lornevex.android.apps.lifering.link;

import java.util.ArrayList;
import java.util.List;

/**
 * The one protocol between the app and its server, over a plain TCP connection.
 *
 * <p>Each message is one UTF-8 line: fields separated by a tab, the first field the kind, the
 * second the id of the user who sent it. Inside a field a backslash, tab or line break is written
 * as {@code \\}, {@code \t} or {@code \n}.
 *
 * <p>A client's first line is {@code HELLO <userId> <userName>}. The server answers with the
 * HELLO lines of the clients already connected, then {@code WELCOME server}. Every other line a
 * client sends is recorded by the server and relayed unchanged to the other connected clients;
 * a line meant for one user names that user in its fields and the others ignore it. The server
 * answers the requests that need an answer itself: each kind below says so where it does.
 */
public final class Protocol {

    /** {@code HELLO <userId> <userName>}: a client joins; relayed, so the others add its session. */
    public static final String HELLO = "HELLO";
    /** {@code WELCOME server}: the server's answer once a client has joined. */
    public static final String WELCOME = "WELCOME";
    /** The sender id the server uses in its own answers. */
    public static final String SERVER = "server";
    /**
     * {@code CALL <userId> <calleeId> [<inviteeId>...]}: a voice call from userId to calleeId, with
     * the invitees of a group call; relayed, and the callee and invitees log it. When no connected
     * client is calleeId, the server answers the caller {@code CALL_UNAVAILABLE server <calleeId>}.
     */
    public static final String CALL = "CALL";
    /** {@code CALL_UNAVAILABLE server <calleeId>}: the server's answer to a CALL whose callee isn't connected. */
    public static final String CALL_UNAVAILABLE = "CALL_UNAVAILABLE";

    private Protocol() {
    }

    /** Joins the fields into one line, without the line break. */
    public static String encode(String... fields) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                line.append('\t');
            }
            String field = fields[i] == null ? "" : fields[i];
            for (int j = 0; j < field.length(); j++) {
                char c = field.charAt(j);
                if (c == '\\') {
                    line.append("\\\\");
                } else if (c == '\t') {
                    line.append("\\t");
                } else if (c == '\n') {
                    line.append("\\n");
                } else if (c != '\r') {
                    line.append(c);
                }
            }
        }
        return line.toString();
    }

    /** Splits a line into its fields, undoing what encode wrote. */
    public static String[] decode(String line) {
        List<String> fields = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\t') {
                fields.add(field.toString());
                field.setLength(0);
            } else if (c == '\\' && i + 1 < line.length()) {
                char next = line.charAt(++i);
                field.append(next == 't' ? '\t' : next == 'n' ? '\n' : next);
            } else {
                field.append(c);
            }
        }
        fields.add(field.toString());
        return fields.toArray(new String[0]);
    }
}
