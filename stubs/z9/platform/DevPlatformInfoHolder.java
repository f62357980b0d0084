// Stand-in for the host program's interface of the class that describes a device platform.
package z9.platform;

public interface DevPlatformInfoHolder {
    DevPlatformInfo getInstance();
}
