// Stand-in for the host program's reference to a DoorAccessPriv.
package z9.xml;

import z9.om.cred.priv.DoorAccessPriv;

public class DoorAccessPrivRef extends ObjRef {
    public DoorAccessPrivRef(DoorAccessPriv o) {
        super("DoorAccessPriv", o.unid, o.name);
    }
}
