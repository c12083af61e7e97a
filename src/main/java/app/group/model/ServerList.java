/*
 * Loads the servers file under DATA_DIR into a list of ServerEntry values. load clears and refills
 * the same list, so getServers and size reflect only the last load, and getServers hands out that
 * live list.
 */
package app.group.model;

import android.util.Log;

import com.lornevex.android.apps.lifering.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The servers a user keeps in DATA_DIR/servers.txt, one "name,ip,port" line each.
 */
public class ServerList {

    public static final String FILE_NAME = "servers.txt";

    private final ArrayList<ServerEntry> servers = new ArrayList<ServerEntry>();

    public ArrayList<ServerEntry> getServers() {
        return servers;
    }

    public int size() {
        return servers.size();
    }

    /** Reads the file again; lines that are not "name,ip,port" are skipped. */
    public void load() {
        servers.clear();
        File file = new File(Constants.DATA_DIR, FILE_NAME);
        if (!file.exists()) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split(",");
                if (parts.length == 3) {
                    try {
                        servers.add(new ServerEntry(parts[0].trim(), parts[1].trim(), Integer.parseInt(parts[2].trim())));
                    } catch (NumberFormatException e) {
                        Log.w(Constants.TAG, "Bad port in " + FILE_NAME + ": " + line);
                    }
                }
            }
        } catch (IOException e) {
            Log.e(Constants.TAG, "Can't read " + file, e);
        }
    }
}
