// Stand-in for the host program's reference to a card number with no known cred, kept in an event.
package z9.om.evt;

import java.math.BigInteger;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class EvtCredRef {
    @Column(precision = 38, scale = 0) public BigInteger credNum;

    public EvtCredRef() {
    }

    public EvtCredRef(BigInteger credNum) {
        this.credNum = credNum;
    }
}
