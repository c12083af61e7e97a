/*
 * Loads the track entries of the first definition that can be opened, trying track_level and then
 * commercial_level. They come from raw resources or from definition files, whichever
 * TrackInfo.USE_FILE_DEFS selects when the store is built. Each kept line becomes a TrackEntry
 * appended in file order, and treeId is left unset.
 */
package com.lornevex.android.widget;

import android.content.Context;

import com.lornevex.android.apps.lifering.Constants;
import com.lornevex.android.apps.lifering.Constants.TrackType;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The track entries of the first definition found, track_level before commercial_level: the raw
 * resource of that name, or Constants.DATA_DIR/font/NAME.def with TrackInfo.USE_FILE_DEFS. Each
 * line reads "identity code;track type;icon;label;path"; lines starting with # are comments.
 */
public class TrackStore {
    private static final String TAG = "TrackStore";

    /**
     * Built when the class is first loaded, so USE_FILE_DEFS must be set before then to have any
     * effect.
     */
    public static TrackStore instance = new TrackStore();

    public final ArrayList<TrackInfo.TrackEntry> entries = new ArrayList<TrackInfo.TrackEntry>();

    public TrackStore() {
        for (String name : new String[] { "track_level", "commercial_level" }) {
            // try-with-resources accepts a null stream, so a missing definition simply falls
            // through to the next name.
            try (InputStream in = open(name)) {
                if (in != null) {
                    read(in);
                    return;
                }
            } catch (IOException e) {
                // An IOException is logged and the next name is tried.
                Logger.error(TAG, "Cannot read " + name + ": " + e);
            }
        }
    }

    private static InputStream open(String name) throws IOException {
        if (TrackInfo.USE_FILE_DEFS) {
            File file = new File(Constants.DATA_DIR + "/font", name + ".def");
            return file.exists() ? new FileInputStream(file) : null;
        }
        Context app = LifeRingApplication.getInstance();
        // getIdentifier returns 0 when no raw resource has that name, which yields null here.
        int id = app.getResources().getIdentifier(name, "raw", app.getPackageName());
        return id > 0 ? app.getResources().openRawResource(id) : null;
    }

    private void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            // The limit of 5 keeps any further semicolons inside the path: "FRD;AIR;jet;Jet;a;b"
            // yields the path "a;b".
            String[] fields = line.split(";", 5);
            if (line.startsWith("#") || fields.length < 5) {
                continue;
            }
            TrackInfo.TrackEntry entry = new TrackInfo.TrackEntry();
            // A code that is not among TrackInfo's codes gives a null contact type, and the entry
            // is still kept.
            entry.contactType = TrackInfo.findContactType(fields[0].trim());
            // The field is the constant's name without its prefix, so a field X maps to
            // TrackType.TT_X.
            entry.trackType = TrackType.valueOf("TT_" + fields[1].trim());
            entry.iconName = fields[2].trim();
            entry.label = fields[3].trim();
            entry.path = fields[4].trim();
            entries.add(entry);
        }
    }
}
