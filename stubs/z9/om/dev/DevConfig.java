// Stand-in for the host program's device settings.
package z9.om.dev;

import javax.persistence.Embeddable;
import z9.om.api.DevCreationTemplateType;

@Embeddable
public class DevConfig {
    public DevCreationTemplateType devCreationTemplateType;
}
