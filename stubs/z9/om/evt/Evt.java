// Stand-in for the host program's event entity.
package z9.om.evt;

import java.util.Date;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import z9.om.cred.Cred;
import z9.om.credholder.CredHolder;

@Entity
public class Evt {
    @Id @GeneratedValue public Integer unid;
    public EvtCode evtCode;
    public EvtSubCode evtSubCode;
    public EvtModifier evtModifier;
    public String externalEvtCodeId;
    public String externalEvtCodeText;
    public String externalSubCodeId;
    public String externalSubCodeText;
    public String externalId;
    public Long seqNo;
    public Date hwDateTime;
    public Date dbDateTime;
    public String data;
    @Embedded public EvtDevRef evtDevRef;
    @Embedded public EvtAccountRef evtAccountRef;
    @Embedded public EvtPartitionRef evtPartitionRef;
    @Embedded public EvtCredRef evtCredRef;
    @ManyToOne public Cred cred;
    @ManyToOne public CredHolder credHolder;

    @Override
    public String toString() {
        return "Evt(unid=" + unid + ", " + evtCode + (evtSubCode == null ? "" : "/" + evtSubCode)
                + ", dev=" + (evtDevRef == null ? null : evtDevRef.unid) + ", seqNo=" + seqNo + ", externalId=" + externalId
                + (externalEvtCodeText == null ? "" : ", text=" + externalEvtCodeText)
                + (credHolder == null ? "" : ", credHolder=" + credHolder.name)
                + (evtCredRef == null ? "" : ", credNum=" + evtCredRef.credNum) + ")";
    }
}
