// Stand-in for the host program's result of a device creation template.
package z9.db.importexport.demodata;

import java.util.List;
import z9.om.dev.Dev;

public class DevCreationTemplateDataResult {
    public final List<Dev> devs;

    public DevCreationTemplateDataResult(List<Dev> devs) {
        this.devs = devs;
    }
}
