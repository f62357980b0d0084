// Stand-in for the host program's interface that gives a device module's firmware file checks.
package z9.platform;

import z9.om.dev.DevMod;

public interface SoftwareUpdateFileValidatorFactory {
    SoftwareUpdateFileValidator createSoftwareUpdateFileValidator(DevMod devMod, String arch);

    SoftwareUpdateFilenameParser createSoftwareUpdateFilenameParser(DevMod devMod);
}
