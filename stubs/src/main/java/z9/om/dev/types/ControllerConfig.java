// Stand-in for the Z9 platform: a controller's configuration (embedded in Controller).
package z9.om.dev.types;

import javax.persistence.*;
import z9.om.api.DevCreationTemplateType;

@Embeddable
public class ControllerConfig {
    public String language;
    public Boolean devInitiatesConnection;
    @Enumerated(EnumType.STRING) public DevCreationTemplateType devCreationTemplateType;
}
