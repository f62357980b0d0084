// Stand-in for the host program's credential template entity.
package z9.om.cred;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class CredTemplate {
    @Id @GeneratedValue public Integer unid;
    public String name;
    @Embedded public CardPinTemplate cardPinTemplate;

    public CardPinTemplate getCardPinTemplate() { return cardPinTemplate; }
}
