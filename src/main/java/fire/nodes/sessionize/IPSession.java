package fire.nodes.sessionize;

import java.io.Serializable;

/**
 * A row of the sessionize result: the IP and the number of its session.
 */
public class IPSession implements Serializable {
    public String ip;
    public int sessionId;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }
}
