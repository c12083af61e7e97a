package com.lornevex.android.apps.lifering;

import android.util.Base64;
import android.util.Log;

import com.lornevex.android.apps.lifering.link.Protocol;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import app.group.model.ClientSession;

/**
 * Tells the group through the server link about the users' files, such as the picture ('P').
 */
public class FileSender {

    /**
     * Sends the session's file of that type: file, or the one attached when null, with its
     * content when withData; removed sends that it has none.
     */
    public void sendFileUpdate(ClientSession session, File file, char type, boolean removed, boolean withData) {
        File sent = removed ? null : file != null ? file
                : LifeRingApplication.getInstance().getAttachedFile(session.getUser().getId(), type);
        send(session.getUser().getId(), type, session.getAccountName(), sent, withData);
    }

    /** Sends the FILE line of file, or an empty one when it is null. */
    public void send(String userId, char type, String account, File file, boolean withData) {
        String name = "";
        String size = "";
        String data = "";
        if (file != null) {
            name = file.getName();
            size = String.valueOf(file.length());
            if (withData) {
                byte[] bytes = new byte[(int) file.length()];
                try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                    in.readFully(bytes);
                    data = Base64.encodeToString(bytes, Base64.NO_WRAP);
                } catch (IOException e) {
                    Log.w(Constants.LOG_TAG, "Can't read " + file, e);
                }
            }
        }
        LifeRingApplication.getInstance().getLink().send(Protocol.FILE, userId, String.valueOf(type), account, name, size, data);
    }
}
