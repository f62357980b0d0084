// Stand-in for the host program's unique device names.
package z9.db;

import java.util.HashSet;
import java.util.Set;
import org.hibernate.Session;
import z9.om.dev.Dev;

public class UniqueNameHelper {
    /** Appends " (2)", " (3)", ... until no other dev in the database or under the same parent has the name. */
    public static void ensureNameUnique_Dev(Dev dev, Session session) {
        Set<String> taken = new HashSet<>();
        for (Object o : session.createQuery("select d.name from Dev d where d.unid <> :unid")
                .setParameter("unid", dev.unid == null ? -1 : dev.unid).list()) {
            taken.add((String) o);
        }
        if (dev.physicalParent != null) {
            for (Dev sibling : dev.physicalParent.getPhysicalChildren()) {
                if (sibling != dev) taken.add(sibling.name);
            }
        }
        String base = dev.name;
        for (int i = 2; taken.contains(dev.name); i++) {
            dev.name = base + " (" + i + ")";
        }
    }
}
