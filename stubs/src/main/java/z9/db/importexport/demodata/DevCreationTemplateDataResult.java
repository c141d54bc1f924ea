// Stand-in for the Z9 platform: the devices a creation template generated.
package z9.db.importexport.demodata;

import java.util.List;
import z9.om.dev.Dev;

public class DevCreationTemplateDataResult {
    public List<Dev> devs;

    public DevCreationTemplateDataResult(List<Dev> devs) {
        this.devs = devs;
    }
}
