// Stand-in for the Z9 platform: a device creation template, filled in by a device platform.
package z9.db.importexport.demodata;

import org.hibernate.Session;
import z9.om.Account;
import z9.om.Node;
import z9.om.api.DevCreationTemplateParams;
import z9.om.dev.Dev;

public abstract class DevCreationTemplateData {
    public Long nodeId;
    public String language;
    public DevCreationTemplateParams devCreationTemplateParams;

    public DevCreationTemplateData(Long nodeId, String language, DevCreationTemplateParams devCreationTemplateParams) {
        this.nodeId = nodeId;
        this.language = language;
        this.devCreationTemplateParams = devCreationTemplateParams;
    }

    public abstract DevCreationTemplateDataResult generateData(Session session, Node node, Dev parentDev, Account account) throws Exception;
}
