// Stand-in for the host program's event builder: fills one Evt.
package z9.db;

import org.joda.time.DateTime;
import z9.om.cred.Cred;
import z9.om.dev.Dev;
import z9.om.evt.Evt;
import z9.om.evt.EvtAccountRef;
import z9.om.evt.EvtCode;
import z9.om.evt.EvtCredRef;
import z9.om.evt.EvtDevRef;
import z9.om.evt.EvtModifier;
import z9.om.evt.EvtPartitionRef;
import z9.om.evt.EvtSubCode;

public class EvtBuilder {
    /** A device time further than this from now is flagged INACCURATE_HW_TIME. */
    static final long HW_TIME_TOLERANCE_MILLIS = 5 * 60_000;

    private final Evt evt = new Evt();

    public EvtBuilder(EvtCode evtCode) {
        evt.evtCode = evtCode;
    }

    public Evt getEvt() { return evt; }

    public EvtBuilder evtDevRef(EvtDevRef ref) { evt.evtDevRef = ref; return this; }
    public EvtBuilder evtAccountRef(EvtAccountRef ref) { evt.evtAccountRef = ref; return this; }
    public EvtBuilder evtPartitionRef(EvtPartitionRef ref) { evt.evtPartitionRef = ref; return this; }
    public EvtBuilder data(String data) { evt.data = data; return this; }
    public EvtBuilder externalEvtCodeId(String id) { evt.externalEvtCodeId = id; return this; }
    public EvtBuilder externalEvtCodeText(String text) { evt.externalEvtCodeText = text; return this; }
    public EvtBuilder evtSubCode(EvtSubCode evtSubCode) { evt.evtSubCode = evtSubCode; return this; }
    public EvtBuilder externalSubCodeId(String id) { evt.externalSubCodeId = id; return this; }
    public EvtBuilder externalSubCodeText(String text) { evt.externalSubCodeText = text; return this; }
    public EvtBuilder evtModifier(EvtModifier evtModifier) { evt.evtModifier = evtModifier; return this; }
    public EvtBuilder externalId(String id) { evt.externalId = id; return this; }
    public EvtBuilder seqno(long seqNo) { evt.seqNo = seqNo; return this; }
    public EvtBuilder dev(Dev dev) { evt.evtDevRef = new EvtDevRef(dev); return this; }
    public EvtBuilder evtCredRef(EvtCredRef ref) { evt.evtCredRef = ref; return this; }

    public EvtBuilder credAndCredHolder(Cred cred) {
        evt.cred = cred;
        evt.credHolder = cred.credHolder;
        return this;
    }

    public EvtBuilder hwAnddbDateTime(DateTime dateTime) {
        evt.hwDateTime = dateTime.toDate();
        evt.dbDateTime = dateTime.toDate();
        return this;
    }

    public EvtBuilder hwDateTime_CheckAccuracy(DateTime dateTime) {
        evt.hwDateTime = dateTime.toDate();
        if (Math.abs(dateTime.getMillis() - System.currentTimeMillis()) > HW_TIME_TOLERANCE_MILLIS) {
            evt.evtModifier = EvtModifier.INACCURATE_HW_TIME;
        }
        return this;
    }
}
