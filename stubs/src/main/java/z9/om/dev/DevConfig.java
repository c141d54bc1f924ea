// Stand-in for the Z9 platform: a device's configuration (embedded in Dev).
package z9.om.dev;

import javax.persistence.*;
import z9.om.api.DevCreationTemplateType;

@Embeddable
public class DevConfig {
    @Enumerated(EnumType.STRING) public DevCreationTemplateType devCreationTemplateType;
}
