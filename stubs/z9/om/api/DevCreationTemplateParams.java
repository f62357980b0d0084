// Stand-in for the host program's parameters of a device creation template.
package z9.om.api;

import java.util.List;
import org.hibernate.Session;
import z9.om.dev.Dev;
import z9.om.dev.DevMod;

public class DevCreationTemplateParams {
    public final DevCreationTemplateType type;
    public Integer quantity;
    public List<String> doorNames;
    public String name;
    public DevMod devMod;
    public String timeZone;

    public DevCreationTemplateParams(DevCreationTemplateType type) {
        this.type = type;
    }

    /** Copies the values that are set onto the dev. */
    public void applyTo(Dev dev, Session session) {
        if (name != null) dev.name = name;
        if (devMod != null) dev.devMod = devMod;
        if (timeZone != null) dev.timeZone = timeZone;
    }
}
