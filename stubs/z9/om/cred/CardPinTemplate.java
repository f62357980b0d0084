// Stand-in for the host program's card part of a credential template.
package z9.om.cred;

import javax.persistence.Embeddable;
import javax.persistence.ManyToOne;
import z9.om.cred.datalayout.DataLayout;

@Embeddable
public class CardPinTemplate {
    public CredTechnology credTechnology;
    @ManyToOne public DataLayout dataLayout;

    public CredTechnology getCredTechnology() { return credTechnology; }
    public DataLayout getDataLayout() { return dataLayout; }
}
