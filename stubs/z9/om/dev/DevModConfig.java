// Stand-in for the host program's base of a device module's settings, stored serialized with the device.
package z9.om.dev;

import java.io.Serializable;

public class DevModConfig implements Serializable {
    public DevModConfig() {
    }

    public DevModConfig(Dev dev) {
    }
}
