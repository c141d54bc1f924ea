// Stand-in for the Z9 platform: the door entity.
package z9.om.dev.types;

import javax.persistence.*;
import z9.om.AccountLinked;
import z9.om.ExternallyIdentified;
import z9.om.dev.Dev;
import z9.om.dev.DevType;

@Entity
@DiscriminatorValue("DOOR")
public class Door extends Dev implements ExternallyIdentified, AccountLinked {
    public String serialNum;

    public Door() { devType = DevType.DOOR; }
}
