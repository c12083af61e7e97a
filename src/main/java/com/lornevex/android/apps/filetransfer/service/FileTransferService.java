package com.lornevex.android.apps.filetransfer.service;

/**
 * The file transfer in progress, if any: getInstance() is null while none runs.
 */
public class FileTransferService {

    private static FileTransferService instance;

    public static FileTransferService getInstance() {
        return instance;
    }

    public boolean isRunning() {
        return instance == this;
    }

    /** Ends the transfer. */
    public void stop() {
        if (instance == this) {
            instance = null;
        }
    }
}
