// Stand-in for the host program's firmware file check that accepts every file.
package z9.platform;

import java.io.File;
import z9.om.dev.DevMod;

public class AlwaysValidSoftwareUpdateFileValidator implements SoftwareUpdateFileValidator {
    public final DevMod devMod;

    public AlwaysValidSoftwareUpdateFileValidator(DevMod devMod) {
        this.devMod = devMod;
    }

    @Override
    public boolean isValid(File file) {
        return true;
    }
}
