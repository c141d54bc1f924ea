// Stand-in for the Z9 platform: the operator's parameters for creating a device from a template.
package z9.om.api;

import org.hibernate.Session;
import z9.om.Site;
import z9.om.dev.Dev;
import z9.om.dev.DevAuthenticationType;
import z9.om.dev.types.Controller;
import z9.om.evt.EvtSiteRef;

public class DevCreationTemplateParams {
    public DevCreationTemplateType type;
    public DevAuthenticationType authenticationType;
    public Integer port;
    public String name;
    public String address;
    public String username;
    public String password;
    public EvtSiteRef site;

    public DevCreationTemplateParams(DevCreationTemplateType type) {
        this.type = type;
    }

    public void applyTo(Dev dev, Session session) {
        dev.name = name;
        if (dev instanceof Controller) {
            Controller controller = (Controller) dev;
            controller.address = address;
            controller.port = port;
            controller.username = username;
            controller.password = password;
        }
        if (site != null && site.unid != null) {
            dev.site = session.get(Site.class, site.unid);
        }
    }
}
