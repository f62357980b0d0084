// Stand-in for the host program's display texts (English only).
package z9.presentation;

import z9.om.dev.DevType;

public class StringFormatter {
    private static final StringFormatter ENGLISH = new StringFormatter();

    public static StringFormatter INSTANCE(String language) {
        return ENGLISH;
    }

    public String devTypeToStr(DevType devType) {
        switch (devType) {
            case DOOR: return "Door";
            case CONTROLLER: return "Controller";
            default: return "Device Group";
        }
    }
}
