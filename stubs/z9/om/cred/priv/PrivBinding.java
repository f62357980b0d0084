// Stand-in for the host program's binding of a privilege, or of a door itself, to a cred or a holder.
package z9.om.cred.priv;

import java.util.Date;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import z9.om.cred.Cred;
import z9.om.credholder.CredHolder;
import z9.om.dev.Dev;

@Entity
public class PrivBinding {
    @Id @GeneratedValue public Integer unid;
    public Date expires;
    @ManyToOne public Dev devAsDoorAccessPriv;
    @ManyToOne public Priv priv;
    @ManyToOne public Cred cred;
    @ManyToOne public CredHolder credHolder;

    @Override
    public String toString() {
        return "PrivBinding(unid=" + unid + ")";
    }
}
