// Stand-in for the host program's credential entity (a card).
package z9.om.cred;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.persistence.CascadeType;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Version;
import z9.om.Account;
import z9.om.cred.priv.PrivBinding;
import z9.om.credholder.CredHolder;

@Entity
public class Cred {
    @Id @GeneratedValue public Integer unid;
    @Version public Integer version;
    public boolean enabled = true;
    public Date expires;
    @Embedded public CardPin cardPin;
    @Embedded public AllowedPrivTypes allowedPrivTypes = new AllowedPrivTypes();
    @ManyToOne public CredHolder credHolder;
    @ManyToOne public CredTemplate credTemplate;
    @ManyToOne public Account account;
    @OneToMany(mappedBy = "cred", cascade = CascadeType.REMOVE) public List<PrivBinding> privBindings = new ArrayList<>();

    public boolean getEnabled() { return enabled; }
    public CardPin getCardPin() { return cardPin; }
    public AllowedPrivTypes getAllowedPrivTypes() { return allowedPrivTypes; }
    public CredHolder getCredHolder() { return credHolder; }
    public CredTemplate getCredTemplate() { return credTemplate; }
}
