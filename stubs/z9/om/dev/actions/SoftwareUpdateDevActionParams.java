// Stand-in for the host program's parameters of a software update command.
package z9.om.dev.actions;

import z9.om.softwareupdate.SoftwareUpdate;

public class SoftwareUpdateDevActionParams {
    public final SoftwareUpdate softwareUpdate;

    public SoftwareUpdateDevActionParams(SoftwareUpdate softwareUpdate) {
        this.softwareUpdate = softwareUpdate;
    }
}
