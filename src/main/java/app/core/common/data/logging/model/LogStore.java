package app.core.common.data.logging.model;

import com.lornevex.android.apps.lifering.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app's own logs in their folder: the log util.Logger writes now (LOG_TYPE_FIRST) and the
 * three it wrote before (each opening of the log starts a new one).
 */
public class LogStore {

    public static final int LOG_TYPE_FIRST = 0;
    public static final int LOG_TYPE_SECOND = 1;
    public static final int LOG_TYPE_THIRD = 2;
    public static final int LOG_TYPE_FOURTH = 3;

    private final File directory;

    public LogStore(File directory) {
        this.directory = directory;
    }

    /** The file name of a log type: lifering.log, lifering.log.1, ... */
    public static String fileName(int type) {
        return type == LOG_TYPE_FIRST ? Logger.LOG_FILE : Logger.LOG_FILE + "." + type;
    }

    /** The log's lines, newest first if asked; "" when there is no such log. */
    public String getLog(boolean newestFirst, int type) throws IOException {
        File file = new File(directory, fileName(type));
        if (!file.exists())
            return "";
        List<String> lines = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            for (String line; (line = in.readLine()) != null; )
                lines.add(line);
        }
        if (newestFirst)
            Collections.reverse(lines);
        StringBuilder log = new StringBuilder();
        for (String line : lines)
            log.append(line).append('\n');
        return log.toString();
    }
}
