// Stand-in for the host daemon's globals handed to each driver.
package z9.daemon;

import z9.db.DbFacade;

public class Z9DaemonGlobals {
    public final DbFacade dbFacade;
    public final DaemonConfig daemonConfig;

    public Z9DaemonGlobals(DbFacade dbFacade, DaemonConfig daemonConfig) {
        this.dbFacade = dbFacade;
        this.daemonConfig = daemonConfig;
    }
}
