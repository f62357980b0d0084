// Stand-in for the host program's door entity.
package z9.om.dev.types;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Lob;
import z9.om.dev.Dev;
import z9.om.dev.DevModConfig;
import z9.om.dev.DevType;

@Entity
public class Door extends Dev {
    public String address;
    public Integer port;
    public String username;
    public String password;
    public Boolean disableEncryption;
    @Embedded public DoorConfig doorConfig = new DoorConfig();
    @Lob public DevModConfig devModConfig;

    @Override
    public DevType getDevType() {
        return DevType.DOOR;
    }
}
