// Stand-in for the host program's reference to a Priv.
package z9.xml;

import z9.om.cred.priv.Priv;

public class PrivRef extends ObjRef {
    public PrivRef(Priv o) {
        super("Priv", o.unid, o.name);
    }
}
