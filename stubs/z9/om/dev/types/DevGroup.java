// Stand-in for the host program's device group entity.
package z9.om.dev.types;

import java.util.HashSet;
import java.util.Set;
import javax.persistence.Entity;
import javax.persistence.ManyToMany;
import z9.om.dev.Dev;
import z9.om.dev.DevType;

@Entity
public class DevGroup extends Dev {
    @ManyToMany public Set<Dev> members = new HashSet<>();

    @Override
    public DevType getDevType() {
        return DevType.DEV_GROUP;
    }
}
