package com.lornevex.android.apps.lifering.voicecall.history;

import java.util.ArrayList;
import java.util.List;

/**
 * One call of the log: the number to call back, its direction ("incoming", "outgoing"), its type
 * ("direct", "group"), its status ("missed", "no_answer", "unavailable"), when it began (seconds),
 * how long it lasted (seconds), whether a missed call has been seen, and the other parties.
 */
public final class CallLogEntry {

    /** A party of the call: its number and the name it had when the call was logged. */
    public static final class Participant {
        private final String number;
        private final String name;

        public Participant(String number, String name) {
            this.number = number;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getNumber() {
            return number;
        }
    }

    private final String number;
    private final String direction;
    private final String type;
    String status;
    private final long time;
    private final long duration;
    boolean read;
    private final List<Participant> participants;

    public CallLogEntry(String number, String direction, String type, String status, long time, long duration,
                        boolean read, List<Participant> participants) {
        this.number = number;
        this.direction = direction;
        this.type = type;
        this.status = status;
        this.time = time;
        this.duration = duration;
        this.read = read;
        this.participants = participants;
    }

    public String getDirection() {
        return direction;
    }

    public long getDuration() {
        return duration;
    }

    public long getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    public List<Participant> getParticipants() {
        return participants;
    }

    public String getNumber() {
        return number;
    }

    public boolean isRead() {
        return read;
    }

    /** The fields of its line in the log file. */
    List<String> fields() {
        List<String> fields = new ArrayList<String>();
        fields.add(number);
        fields.add(direction);
        fields.add(type);
        fields.add(status);
        fields.add(Long.toString(time));
        fields.add(Long.toString(duration));
        fields.add(Boolean.toString(read));
        for (Participant participant : participants) {
            fields.add(participant.number);
            fields.add(participant.name);
        }
        return fields;
    }

    static CallLogEntry parse(String[] fields) {
        List<Participant> participants = new ArrayList<Participant>();
        for (int i = 7; i + 1 < fields.length; i += 2) {
            participants.add(new Participant(fields[i], fields[i + 1]));
        }
        return new CallLogEntry(fields[0], fields[1], fields[2], fields[3], Long.parseLong(fields[4]),
                Long.parseLong(fields[5]), Boolean.parseBoolean(fields[6]), participants);
    }
}
