// Stand-in for the Z9 platform: the controller entity.
package z9.om.dev.types;

import javax.persistence.*;
import z9.om.ExternallyIdentified;
import z9.om.dev.Dev;
import z9.om.dev.DevType;

@Entity
@DiscriminatorValue("CONTROLLER")
public class Controller extends Dev implements ExternallyIdentified {
    public String address;
    public Integer port;
    public String username;
    public String password;
    @Column(columnDefinition = "boolean default false") public boolean disableEncryption;
    public String timeZone;
    public Boolean ignoreDaylightSavings;
    @Embedded
    @AttributeOverrides({
        @AttributeOverride(name = "language", column = @Column(name = "cc_language")),
        @AttributeOverride(name = "devInitiatesConnection", column = @Column(name = "cc_devInitiatesConnection")),
        @AttributeOverride(name = "devCreationTemplateType", column = @Column(name = "cc_devCreationTemplateType"))
    })
    public ControllerConfig controllerConfig = new ControllerConfig();

    public Controller() { devType = DevType.CONTROLLER; }
}
