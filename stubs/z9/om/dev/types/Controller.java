// Stand-in for the host program's controller entity.
package z9.om.dev.types;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import z9.om.dev.Dev;
import z9.om.dev.DevType;

@Entity
public class Controller extends Dev {
    @Embedded public ControllerConfig controllerConfig = new ControllerConfig();

    @Override
    public DevType getDevType() {
        return DevType.CONTROLLER;
    }
}
