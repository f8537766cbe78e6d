/*
 * Serializable holder for one connection offer: an integer id, a hash, a tag and the Server it
 * points at. Each field has a plain getter and setter with no checks, so any field reads as null
 * or 0 until it is set. Java serialization of an instance also needs the Server it holds to be
 * serializable.
 */
package vpn.secure.tehran.Model;

import java.io.Serializable;

/**
 * One server offered by the backend, with the id, hash and tag that the reports send back.
 */
public class ConnectionRequest implements Serializable {

    private int connectionRequestId;
    private String hash;
    private String tag;
    private Server server;

    public int getConnectionRequestId() {
        return connectionRequestId;
    }

    public void setConnectionRequestId(int connectionRequestId) {
        this.connectionRequestId = connectionRequestId;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Server getServer() {
        return server;
    }

    public void setServer(Server server) {
        this.server = server;
    }
}
