// Stand-in for the host program's controller settings.
package z9.om.dev.types;

import javax.persistence.Embeddable;
import z9.om.api.DevCreationTemplateType;

@Embeddable
public class ControllerConfig {
    public DevCreationTemplateType devCreationTemplateType;
    public String language;
    public Boolean devInitiatesConnection;
}
