// Stand-in for the host program's object references: a type, a unid and a name, for log texts.
package z9.xml;

public class ObjRef {
    public final String type;
    public final Integer unid;
    public final String name;

    public ObjRef(String type, Integer unid, String name) {
        this.type = type;
        this.unid = unid;
        this.name = name;
    }

    @Override
    public String toString() {
        return type + "(unid=" + unid + (name == null ? "" : ", name=" + name) + ")";
    }
}
