// Stand-in for the host program's credential holder entity (a person).
package z9.om.credholder;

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
import z9.om.cred.AllowedPrivTypes;
import z9.om.cred.Cred;
import z9.om.cred.priv.PrivBinding;

@Entity
public class CredHolder {
    @Id @GeneratedValue public Integer unid;
    @Version public Integer version;
    public String name;
    public boolean enabled = true;
    public Date expires;
    @Embedded public AllowedPrivTypes allowedPrivTypes = new AllowedPrivTypes();
    @ManyToOne public Account account;
    @OneToMany(mappedBy = "credHolder", cascade = CascadeType.REMOVE) public List<Cred> creds = new ArrayList<>();
    @OneToMany(mappedBy = "credHolder", cascade = CascadeType.REMOVE) public List<PrivBinding> privBindings = new ArrayList<>();
}
