// Stand-in for the host program's device entity (doors, controllers, groups in one table).
package z9.om.dev;

import java.util.ArrayList;
import java.util.List;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Version;
import z9.om.Account;
import z9.om.Node;

@Entity
public abstract class Dev {
    @Id @GeneratedValue public Integer unid;
    @Version public Integer version;
    public String name;
    public DevMod devMod;
    public DevPlatform devPlatform;
    public DevSubType devSubType;
    public DevUse devUse;
    public boolean enabled;
    public String timeZone;
    public Boolean ignoreDaylightSavings;
    @Embedded public DevConfig devConfig = new DevConfig();
    @ManyToOne public Dev physicalParent;
    @OneToMany(mappedBy = "physicalParent") public List<Dev> physicalChildren = new ArrayList<>();
    @ManyToOne public Node node;
    @ManyToOne public Account account;

    public List<Dev> getPhysicalChildren() {
        return physicalChildren;
    }

    public abstract DevType getDevType();

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(unid=" + unid + ", name=" + name + ")";
    }
}
