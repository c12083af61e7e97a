package com.lornevex.android.apps.lifering.link;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lornevex.android.apps.lifering.Constants;
import com.lornevex.android.apps.lifering.LifeRingApplication;

import app.group.model.ClientHub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's connection to its server (see {@link Protocol}). It connects on a thread of its own,
 * joins with HELLO, sends lines in order on another, and hands each line it reads, on the main
 * thread, to the handler registered for its kind. A lost or refused connection is tried again
 * every RETRY_MS while the link runs.
 */
public class ServerLink {

    /** Takes the fields of a line the server sent. */
    public interface LineHandler {
        void onLine(String[] fields);
    }

    /** Told on the main thread whenever the connection state changes. */
    public interface StateListener {
        void onLinkStateChanged();
    }

    public static final int STATE_NONE = -1;
    public static final int STATE_JOINED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_JOINING = 2;

    static final long RETRY_MS = 3000L;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private final HashMap<String, LineHandler> handlers = new HashMap<String, LineHandler>();
    private final List<String> pending = new ArrayList<String>();
    private StateListener stateListener;

    private volatile int state = STATE_NONE;
    private volatile boolean failed;
    private volatile int failures;
    private volatile boolean enabled = true;
    private volatile long delay;
    private volatile Thread thread;
    /** The connection's socket and its output, null while not connected. */
    public volatile Socket socket;
    public Writer stream;

    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    public void register(String kind, LineHandler handler) {
        handlers.put(kind, handler);
    }

    public int getState() {
        return state;
    }

    /** 1 while joining, 2 once joined, else 0. */
    public int getJoinState() {
        return state == STATE_JOINING ? 1 : state == STATE_JOINED ? 2 : 0;
    }

    public boolean hasFailed() {
        return failed;
    }

    public boolean isRunning() {
        return thread != null;
    }

    /**
     * Connects to host:port as userId, dropping any earlier connection. Each connect announces the
     * own session's name at that time.
     */
    public synchronized void connect(final String host, final int port, final String userId) {
        disconnect();
        Thread connection = new Thread("server-link") {
            @Override
            public void run() {
                while (thread == this) {
                    runOnce(host, port, userId);
                    try {
                        Thread.sleep(RETRY_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        thread = connection;
        connection.start();
    }

    public synchronized void disconnect() {
        Thread old = thread;
        thread = null;
        if (old != null) {
            old.interrupt();
            closeSocket();
            setState(null, STATE_NONE);
        }
    }

    /** Sends one line made of the fields; lines sent before the link has joined wait for it. */
    public void send(String... fields) {
        if (!enabled) {
            return;
        }
        final String line = Protocol.encode(fields);
        writer.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (pending) {
                    if (state != STATE_JOINED || !write(line)) {
                        pending.add(line);
                    }
                }
            }
        });
    }

    private void runOnce(String host, int port, String userId) {
        Thread self = Thread.currentThread();
        setState(self, STATE_CONNECTING);
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), 5000);
            synchronized (pending) {
                if (thread != self) {
                    return;
                }
                socket = s;
                stream = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
                write(Protocol.encode(Protocol.HELLO, userId, ClientHub.getCurrentSession().getUser().getName()));
            }
            setState(self, STATE_JOINING);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                final String[] fields = Protocol.decode(line);
                if (Protocol.WELCOME.equals(fields[0])) {
                    joined(self);
                    continue;
                }
                final LineHandler handler = handlers.get(fields[0]);
                if (handler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onLine(fields);
                        }
                    });
                }
            }
            throw new IOException("The server closed the connection");
        } catch (IOException e) {
            Log.w(Constants.TAG, "Server link to " + host + ":" + port + ": " + e.getMessage());
            if (thread == self) {
                failed = true;
                failures++;
            }
        } finally {
            synchronized (pending) {
                if (thread == self || thread == null) {
                    stream = null;
                    socket = null;
                }
            }
            setState(self, STATE_NONE);
        }
    }

    private void joined(Thread self) {
        synchronized (pending) {
            if (thread != self) {
                return;
            }
            failed = false;
            failures = 0;
            state = STATE_JOINED;
            List<String> waiting = new ArrayList<String>(pending);
            pending.clear();
            for (String line : waiting) {
                if (!write(line)) {
                    pending.add(line);
                }
            }
        }
        setState(self, STATE_JOINED);
    }

    private boolean write(String line) {
        synchronized (pending) {
            if (stream == null) {
                return false;
            }
            try {
                stream.write(line + "\n");
                stream.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    private void closeSocket() {
        Socket s;
        synchronized (pending) {
            s = socket;
            socket = null;
            stream = null;
        }
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Log.w(Constants.TAG, "Closing the server link: " + e.getMessage());
            }
        }
    }

    private void setState(Thread self, int newState) {
        if (thread != self) {
            return;
        }
        state = newState;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (stateListener != null) {
                    stateListener.onLinkStateChanged();
                }
            }
        });
    }

    /** Sends a link command (Protocol.COMMAND) as this app's user. */
    public void sendCommand(char command) {
        send(Protocol.COMMAND, LifeRingApplication.getInstance().getClientSettings().getUserId(), String.valueOf(command));
    }

    /** Sends a link command with its data; null data is sent empty. */
    public void sendCommandWithData(char command, String data) {
        send(Protocol.COMMAND, LifeRingApplication.getInstance().getClientSettings().getUserId(), String.valueOf(command), data);
    }

    /** How long, in ms, each line waits before it goes out. */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    /** A disabled link sends nothing: the lines given to it are dropped. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** The failed connection attempts since the link last joined. */
    public int getFailureCount() {
        return failures;
    }
}
