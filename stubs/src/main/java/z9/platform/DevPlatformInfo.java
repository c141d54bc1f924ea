// Stand-in for the Z9 platform: what a device platform offers (its device creation templates).
package z9.platform;

import java.util.Map;
import z9.db.importexport.demodata.DevCreationTemplateDataFactory;
import z9.om.api.DevCreationTemplateType;
import z9.om.dev.DevPlatform;

public class DevPlatformInfo {
    public final DevPlatform devPlatform;
    private final Map<DevCreationTemplateType, Class<? extends DevCreationTemplateDataFactory>> factoryClasses;

    DevPlatformInfo(DevPlatform devPlatform, Map<DevCreationTemplateType, Class<? extends DevCreationTemplateDataFactory>> factoryClasses) {
        this.devPlatform = devPlatform;
        this.factoryClasses = Map.copyOf(factoryClasses);
    }

    public Class<? extends DevCreationTemplateDataFactory> getFactoryClass(DevCreationTemplateType type) {
        Class<? extends DevCreationTemplateDataFactory> cls = factoryClasses.get(type);
        if (cls == null) throw new IllegalArgumentException("no device creation template " + type + " for dev platform " + devPlatform);
        return cls;
    }
}
