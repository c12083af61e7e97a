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

    /**
     * {@code REPORT <userId> <type> <field>...}: a report a form wrote (QueuedReport.toFields: type 0
     * Medevac, 1 Spot, 2 UXO/IED, then the report's fields, its uuid and timestamp last); relayed,
     * so the others add it to their report list.
     */
    public static final String REPORT = "REPORT";
    /**
     * {@code REPORT_REQUEST <userId> <messageType> <lat> <lon> <priority> <reportType> <senderName>
     * <timestamp> <body> <text>}: a report a form built for its caller (ReportSender.send).
     */
    public static final String REPORT_REQUEST = "REPORT_REQUEST";
    /**
     * {@code SITEAMP <userId> <header> <name> <email> <phone> <id> <position> <company>}: a site
     * contact form; the server adds its company to the company list.
     */
    public static final String SITEAMP = "SITEAMP";
    /**
     * {@code LOCATE <userId> <lat> <lon> <radius> <since> <types> <from>}: asks for what the server
     * holds near a place (types comma-separated); the server answers COMPANIES.
     */
    public static final String LOCATE = "LOCATE";
    /** {@code COMPANIES server <company>...}: the server's company list. */
    public static final String COMPANIES = "COMPANIES";
    /**
     * {@code TEXT <userId> <toUserId> <voiceAlert> <reportType> <subtype> <text>}: a text message
     * to one user, or to every user when toUserId is empty; voiceAlert is 1 when the receiver is
     * to be alerted by voice, else 0. The server records and relays it.
     */
    public static final String TEXT = "TEXT";
    /**
     * {@code FILE <userId> <type> <account> <name> <size> <data>}: the user's file of that type
     * (P: the picture) with its name and size, and its content in base64 when published directly;
     * name, size and data are empty once the user has removed it. Recorded and relayed.
     */
    public static final String FILE = "FILE";
    /**
     * {@code COMMAND <userId> <command> [<data>]}: a link command of the distress screen, one char:
     * J the user's emergency (declared), F its cancel, X the link's reset. Recorded and relayed.
     */
    public static final String COMMAND = "COMMAND";
    /**
     * {@code GROUP_SAVE <userId> <group> <password>}: creates a group on the server, or joins the one
     * of that name with its password (GroupSaveTask). The server answers GROUP_SAVED and, as the
     * line holds a password, relays it to no one.
     */
    public static final String GROUP_SAVE = "GROUP_SAVE";
    /**
     * {@code GROUP_SAVED server <group> <resp>}: the answer to GROUP_SAVE: resp 0 the group is
     * created with that password and the user as its owner, 1 it exists and the password is right,
     * 2 the password is wrong (refused).
     */
    public static final String GROUP_SAVED = "GROUP_SAVED";
    /**
     * {@code GROUP <userId> <what> <memberId> <group>}: a group message (MessageSender.sendMessage):
     * what 0 asks for the user's groups (memberId and group empty; the server answers GROUPS), 1 the
     * owner deleted the group, 2 the owner removed memberId from it, 3 the owner invites memberId to
     * it, 5 the user accepts the invite of memberId (the owner), 6 declines it. Recorded and
     * relayed; the named member acts on it, and the server keeps the owners and members it learns.
     */
    public static final String GROUP = "GROUP";
    /**
     * {@code GROUPS server [<group> <ownerId>]...}: the answer to GROUP 0: the groups the server
     * holds that the user owns or has joined.
     */
    public static final String GROUPS = "GROUPS";
    /**
     * {@code GROUP_UPDATE <userId> [<group>]...}: the groups the user takes part in now
     * (MessageSender.sendGroupUpdateMessage); recorded and relayed.
     */
    public static final String GROUP_UPDATE = "GROUP_UPDATE";
}
