/*
 * Serializable data holder with one getter and one setter per field and no logic of its own. The
 * setters store the references they are given, so the hash string and the server list come back as
 * the same objects that were set.
 */
package vpn.secure.tehran.Model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Backend answer to a failed-connection report: the user's session and the next servers to try.
 */
public class CanNotConnectToServerReportResponse implements Serializable {

    /**
     * Stays 0 until it is set.
     */
    private int userId;
    private String userHash;
    /**
     * Null until it is set; an empty list means the backend named no servers.
     */
    private ArrayList<ConnectionRequest> connectionRequests;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserHash() {
        return userHash;
    }

    public void setUserHash(String userHash) {
        this.userHash = userHash;
    }

    public ArrayList<ConnectionRequest> getConnectionRequests() {
        return connectionRequests;
    }

    public void setConnectionRequests(ArrayList<ConnectionRequest> connectionRequests) {
        this.connectionRequests = connectionRequests;
    }
}
