// Stand-in for the host program's access decisions.
package z9.drivers.access;

import java.util.Date;
import z9.om.cred.Cred;

public class AccessTransaction {
    /** The earlier of the cred's and its holder's expiry, or null when neither expires. */
    public static Date getExpires(Cred cred) {
        Date holderExpires = cred.credHolder == null ? null : cred.credHolder.expires;
        if (cred.expires == null) return holderExpires;
        if (holderExpires == null || cred.expires.before(holderExpires)) return cred.expires;
        return holderExpires;
    }
}
