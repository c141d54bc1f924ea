// Stand-in for the Z9 platform: a device platform's factory of creation templates.
package z9.db.importexport.demodata;

import java.util.List;
import z9.om.api.DevCreationTemplateParams;
import z9.om.api.DevCreationTemplateType;
import z9.om.cred.datalayout.DataLayout;

public interface DevCreationTemplateDataFactory {
    DevCreationTemplateParams createDevCreationTemplateParams(DevCreationTemplateType type);

    DevCreationTemplateData createTemplateData(long nodeId, String language, DevCreationTemplateParams devCreationTemplateParams, List<DataLayout> dataLayouts);
}
