package com.app.lgtlogin;

/**
 * One tracker server of the account answer's "servers" list, [id, domain, ip, region]. The
 * domain is the name shown in the server choice; only the id and the name are read.
 */
public class Server {
    private final int serverId;
    private final String name;

    public Server(int serverId, String name, String ip, String region, String description) {
        this.serverId = serverId;
        this.name = name;
    }

    public int getServerId() {
        return serverId;
    }

    public String getName() {
        return name;
    }
}
