// Stand-in for the host program's reference to a Door.
package z9.xml;

import z9.om.dev.types.Door;

public class DoorRef extends ObjRef {
    public DoorRef(Door o) {
        super("Door", o.unid, o.name);
    }
}
