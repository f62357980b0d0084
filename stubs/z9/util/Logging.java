// Stand-in for the host program's log-text helpers.
package z9.util;

import z9.om.evt.Evt;

public class Logging {
    public static String evtToString(Evt evt) {
        return String.valueOf(evt);
    }
}
