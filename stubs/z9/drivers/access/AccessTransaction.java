// Stand-in for the host program's access decisions.
package z9.drivers.access;

import java.util.Date;
import z9.om.cred.Cred;

public class AccessTransaction {
    /** The cred's own expiry, or null when it does not expire. */
    public static Date getExpires(Cred cred) {
        return cred.expires;
    }
}
