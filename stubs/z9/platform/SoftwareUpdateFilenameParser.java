// Stand-in for the host program's interface that reads a firmware file's name into a SoftwareUpdate.
package z9.platform;

import java.text.ParseException;
import z9.om.softwareupdate.SoftwareUpdate;

public interface SoftwareUpdateFilenameParser {
    void parse(String filename, SoftwareUpdate result) throws ParseException;
}
