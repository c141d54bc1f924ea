// Stand-in for the Z9 platform: a group of devices.
package z9.om.dev.types;

import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;
import z9.om.dev.Dev;
import z9.om.dev.DevType;

@Entity
@DiscriminatorValue("DEV_GROUP")
public class DevGroup extends Dev {
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "devgroup_member")
    public Set<Dev> members = new HashSet<>();

    public DevGroup() { devType = DevType.DEV_GROUP; }
}
