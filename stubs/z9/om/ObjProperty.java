// Stand-in for the host program's mapped property name.
package z9.om;

public class ObjProperty {
    public final String propertyName;

    public ObjProperty(String propertyName) {
        this.propertyName = propertyName;
    }
}
