// Stand-in for the host program's kinds of privileges a cred or holder may have.
package z9.om.cred;

import javax.persistence.Embeddable;

@Embeddable
public class AllowedPrivTypes {
    public boolean door;

    public boolean getDoor() { return door; }
}
