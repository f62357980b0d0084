// Stand-in for the host program's reference to a CredTemplate.
package z9.xml;

import z9.om.cred.CredTemplate;

public class CredTemplateRef extends ObjRef {
    public CredTemplateRef(CredTemplate o) {
        super("CredTemplate", o.unid, o.name);
    }
}
