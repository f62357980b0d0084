// Stand-in for the host program's account reference kept in an event.
package z9.om.evt;

import javax.persistence.Embeddable;
import z9.om.Account;

@Embeddable
public class EvtAccountRef {
    public Integer unid;

    public EvtAccountRef() {
    }

    public EvtAccountRef(Account account) {
        this.unid = account.unid;
    }
}
