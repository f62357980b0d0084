// Stand-in for the host program's version constant.
package z9.presentation;

public class SoftwareVersion {
    public static final String VERSION = "1.0-standin";
}
