// Stand-in for the host program's base of a device creation template.
package z9.db.importexport.demodata;

import org.hibernate.Session;
import z9.om.Account;
import z9.om.Node;
import z9.om.api.DevCreationTemplateParams;
import z9.om.dev.Dev;

public abstract class DevCreationTemplateData {
    protected final Long nodeId;
    protected final String language;
    protected final DevCreationTemplateParams devCreationTemplateParams;

    protected DevCreationTemplateData(Long nodeId, String language, DevCreationTemplateParams devCreationTemplateParams) {
        this.nodeId = nodeId;
        this.language = language;
        this.devCreationTemplateParams = devCreationTemplateParams;
    }

    /** Builds the devs under parentDev; the caller saves them. */
    public abstract DevCreationTemplateDataResult generateData(Session session, Node node, Dev parentDev, Account account);
}
