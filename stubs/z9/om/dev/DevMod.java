// Stand-in for the host program's device modules.
package z9.om.dev;

public enum DevMod {
    DOOR_FATH_TANLOCK(null),
    IO_CONTROLLER_FATH_TANLOCK_API_PLACEHOLDER(DevSubType.IO_CONTROLLER_INTEGRATION);

    public final DevSubType devSubType;

    DevMod(DevSubType devSubType) {
        this.devSubType = devSubType;
    }
}
