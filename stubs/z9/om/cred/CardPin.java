// Stand-in for the host program's card data of a cred.
package z9.om.cred;

import java.math.BigInteger;
import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class CardPin {
    @Column(precision = 38, scale = 0) public BigInteger credNum;
    public Integer facilityCode;
    @Column(precision = 38, scale = 0) public BigInteger issueCode;

    public CardPin() {
    }

    public CardPin(BigInteger credNum, Integer facilityCode, BigInteger issueCode) {
        this.credNum = credNum;
        this.facilityCode = facilityCode;
        this.issueCode = issueCode;
    }
}
