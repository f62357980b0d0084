// Stand-in for the host program's door names.
package z9.db.importexport.demodata;

public class DoorNamer {
    public static String buildDoorName(String prefix, String devTypeStr) {
        return prefix + devTypeStr;
    }
}
