// Stand-in for the host program's interface of a firmware file check.
package z9.platform;

import java.io.File;

public interface SoftwareUpdateFileValidator {
    boolean isValid(File file);
}
