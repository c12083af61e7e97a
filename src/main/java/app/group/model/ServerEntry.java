package app.group.model;

/**
 * One server a user can pick: its name, address and port.
 */
public class ServerEntry {

    private final String name;
    private final String ip;
    private final int port;

    public ServerEntry(String name, String ip, int port) {
        this.name = name;
        this.ip = ip;
        this.port = port;
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }
}
