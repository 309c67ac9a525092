/*
 * Pairs an int id with one CloudServiceSession. The id starts at 0 and the session starts as null
 * until set.
 */
package it.ixnenex.auth.session;

/** @brief Holder for a cloudService session. */
public class SessionHolder {

    private int id;
    private CloudServiceSession session;

    public CloudServiceSession getSession() {
        return session;
    }

    public int getId() {
        return id;
    }

    public void setSession(CloudServiceSession session) {
        this.session = session;
    }

    public void setId(int id) {
        this.id = id;
    }
}
