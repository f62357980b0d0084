// Stand-in for the host program's holder of the session a command came in with.
package z9.db;

import org.hibernate.Session;

public class SessionHolder {
    public final Session session;

    public SessionHolder(Session session) {
        this.session = session;
    }
}
