// Stand-in for the host program's device names: the type's name and a number.
package z9.db.importexport.demodata;

import org.hibernate.Session;
import z9.db.UniqueNameHelper;
import z9.om.dev.Dev;
import z9.presentation.StringFormatter;

public class DevNamer {
    private final Session session;

    public DevNamer(Session session) {
        this.session = session;
    }

    public void setSimpleName(Dev dev) {
        dev.name = StringFormatter.INSTANCE(null).devTypeToStr(dev.getDevType()) + " 1";
        UniqueNameHelper.ensureNameUnique_Dev(dev, session);
    }
}
