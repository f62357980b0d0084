// Stand-in for the host program's software update file record.
package z9.om.softwareupdate;

import z9.om.dev.DevMod;

public class SoftwareUpdate {
    public String name;
    public String filename;
    /** Folder under the software-update folder; blank means getDefaultPath. */
    public String path;
    public String versionNumber;
    public DevMod devMod;

    /** Files are kept in a folder named after their device module. */
    public static String getDefaultPath(SoftwareUpdate softwareUpdate) {
        return softwareUpdate.devMod.name();
    }
}
