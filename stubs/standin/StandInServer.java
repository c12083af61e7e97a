package standin;

import com.lornevex.android.apps.lifering.link.Protocol;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the group's server, which this project can't have. It speaks the app's
 * {@link Protocol} on 127.0.0.1: it records every line it receives, relays each line to the
 * other connected clients, and answers the requests that need an answer from what it holds. It
 * keeps the groups made with GROUP_SAVE, with their passwords, owners and members.
 *
 * <p>Run: {@code java -cp target/classes standin.StandInServer [port [company...]]} (default 7777);
 * the companies start its company list. Each line it records is printed as {@code <client> <line>}.
 */
public class StandInServer implements Closeable {

    /** One connected app. */
    private final class Client {
        final Socket socket;
        final Writer out;
        String userId = "";
        String hello;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        void send(String line) {
            synchronized (out) {
                try {
                    out.write(line + "\n");
                    out.flush();
                } catch (IOException e) {
                    System.err.println("stand-in: can't write to " + userId + ": " + e.getMessage());
                }
            }
        }
    }

    private final ServerSocket serverSocket;
    private final List<Client> clients = new ArrayList<Client>();
    private final List<String> record = new ArrayList<String>();
    private final List<String> companies = new ArrayList<String>();
    private boolean print;

    /** Listens on 127.0.0.1 at port, or at a free port when it is 0. */
    public StandInServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Adds a company to the list that LOCATE answers with, unless it is there. */
    public void addCompany(String company) {
        synchronized (companies) {
            if (!companies.contains(company)) {
                companies.add(company);
            }
        }
    }

    /** Every line received so far, in order. */
    public List<String> getRecord() {
        synchronized (record) {
            return new ArrayList<String>(record);
        }
    }

    public void start() {
        Thread acceptor = new Thread("stand-in-accept") {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Client client = new Client(serverSocket.accept());
                        new Thread("stand-in-client") {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        }.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void serve(Client client) {
        synchronized (clients) {
            clients.add(client);
        }
        try (Socket socket = client.socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                received(client, line);
            }
        } catch (IOException e) {
            System.err.println("stand-in: client " + client.userId + ": " + e.getMessage());
        } finally {
            synchronized (clients) {
                clients.remove(client);
            }
        }
    }

    private void received(Client client, String line) {
        String[] fields = Protocol.decode(line);
        if (Protocol.HELLO.equals(fields[0]) && fields.length >= 2) {
            client.userId = fields[1];
        }
        synchronized (record) {
            record.add(line);
            if (print) {
                System.out.println(client.userId + " " + line);
            }
        }
        if (Protocol.HELLO.equals(fields[0]) && fields.length >= 2) {
            client.hello = line;
            for (Client other : others(client)) {
                if (other.hello != null) {
                    client.send(other.hello);
                }
            }
            client.send(Protocol.encode(Protocol.WELCOME, Protocol.SERVER));
        }
        if (Protocol.SITEAMP.equals(fields[0]) && fields.length >= 9 && !fields[8].isEmpty()) {
            addCompany(fields[8]);
        }
        if (Protocol.LOCATE.equals(fields[0])) {
            List<String> answer = new ArrayList<String>();
            answer.add(Protocol.COMPANIES);
            answer.add(Protocol.SERVER);
            synchronized (companies) {
                answer.addAll(companies);
            }
            client.send(Protocol.encode(answer.toArray(new String[0])));
        }
        if (Protocol.CALL.equals(fields[0]) && fields.length >= 3 && !isConnected(fields[2])) {
            client.send(Protocol.encode(Protocol.CALL_UNAVAILABLE, Protocol.SERVER, fields[2]));
        }
        if (Protocol.GROUP_SAVE.equals(fields[0]) && fields.length >= 4) {
            client.send(Protocol.encode(Protocol.GROUP_SAVED, Protocol.SERVER, fields[2], saveGroup(fields[1], fields[2], fields[3])));
            return;
        }
        if (Protocol.GROUP.equals(fields[0]) && fields.length >= 5) {
            groupMessage(client, fields);
        }
        for (Client other : others(client)) {
            other.send(line);
        }
    }

    private List<Client> others(Client client) {
        List<Client> others = new ArrayList<Client>();
        synchronized (clients) {
            for (Client c : clients) {
                if (c != client) {
                    others.add(c);
                }
            }
        }
        return others;
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        synchronized (clients) {
            for (Client c : clients) {
                c.socket.close();
            }
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 7777);
        server.print = true;
        for (int i = 1; i < args.length; i++) {
            server.addCompany(args[i]);
        }
        System.out.println("stand-in server on 127.0.0.1:" + server.getPort());
        server.start();
        Thread.currentThread().join();
    }

    public boolean isConnected(String userId) {
        synchronized (clients) {
            for (Client c : clients) {
                if (c.userId.equals(userId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A group the stand-in holds: its password, its owner and the members who accepted. */
    private static final class HeldGroup {
        final String password;
        final String owner;
        final List<String> members = new ArrayList<String>();

        HeldGroup(String password, String owner) {
            this.password = password;
            this.owner = owner;
        }
    }

    private final Map<String, HeldGroup> groups = new LinkedHashMap<String, HeldGroup>();

    /** GROUP_SAVE: "0" creates a new group, "1" authorises the right password, "2" refuses a wrong one. */
    private String saveGroup(String userId, String name, String password) {
        synchronized (groups) {
            HeldGroup held = groups.get(name);
            if (held == null) {
                groups.put(name, new HeldGroup(password, userId));
                return "0";
            }
            return held.password.equals(password) ? "1" : "2";
        }
    }

    /** GROUP: answers a request with the user's groups, and keeps what deletes, removals, invites and acceptances tell. */
    private void groupMessage(Client client, String[] fields) {
        String userId = fields[1], member = fields[3], name = fields[4];
        List<String> answer = new ArrayList<String>();
        synchronized (groups) {
            HeldGroup held = groups.get(name);
            if ("0".equals(fields[2])) {
                answer.add(Protocol.GROUPS);
                answer.add(Protocol.SERVER);
                for (Map.Entry<String, HeldGroup> e : groups.entrySet()) {
                    if (e.getValue().owner.equals(userId) || e.getValue().members.contains(userId)) {
                        answer.add(e.getKey());
                        answer.add(e.getValue().owner);
                    }
                }
            } else if ("1".equals(fields[2]) && held != null && held.owner.equals(userId)) {
                groups.remove(name);
            } else if ("2".equals(fields[2]) && held != null) {
                held.members.remove(member);
            } else if ("3".equals(fields[2]) && held == null) {
                groups.put(name, new HeldGroup("", userId));
            } else if ("5".equals(fields[2]) && held != null && !held.members.contains(userId)) {
                held.members.add(userId);
            }
        }
        if (!answer.isEmpty()) {
            client.send(Protocol.encode(answer.toArray(new String[0])));
        }
    }
}
