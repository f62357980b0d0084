// Stand-in for the host program's device platforms, each with the class that describes it.
package z9.om.dev;

public enum DevPlatform {
    FATH_TANLOCK("z9.platform.fath.tanlock.TanLockDevPlatformInfoHolder");

    public final String devPlatformInfoHolderClassName;

    DevPlatform(String devPlatformInfoHolderClassName) {
        this.devPlatformInfoHolderClassName = devPlatformInfoHolderClassName;
    }
}
