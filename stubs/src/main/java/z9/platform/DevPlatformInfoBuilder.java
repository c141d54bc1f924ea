// Stand-in for the Z9 platform: builds a DevPlatformInfo.
package z9.platform;

import java.util.LinkedHashMap;
import java.util.Map;
import z9.db.importexport.demodata.DevCreationTemplateDataFactory;
import z9.om.api.DevCreationTemplateType;
import z9.om.dev.DevPlatform;

public class DevPlatformInfoBuilder {
    private final DevPlatform devPlatform;
    private final Map<DevCreationTemplateType, Class<? extends DevCreationTemplateDataFactory>> factoryClasses = new LinkedHashMap<>();

    public DevPlatformInfoBuilder(DevPlatform devPlatform) {
        this.devPlatform = devPlatform;
    }

    public DevPlatformInfoBuilder add(DevCreationTemplateType type, Class<? extends DevCreationTemplateDataFactory> factoryClass) {
        factoryClasses.put(type, factoryClass);
        return this;
    }

    public DevPlatformInfo build() {
        return new DevPlatformInfo(devPlatform, factoryClasses);
    }
}
