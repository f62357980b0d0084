// Stand-in for the host program's door access privilege: doors or groups, each with an optional expiry.
package z9.om.cred.priv;

import java.util.ArrayList;
import java.util.List;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;

@Entity
public class DoorAccessPriv extends Priv {
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true) @JoinColumn(name = "priv_unid") public List<DoorAccessPrivElement> elements = new ArrayList<>();

    public DoorAccessPriv() {
        privType = PrivType.DOOR;
    }
}
