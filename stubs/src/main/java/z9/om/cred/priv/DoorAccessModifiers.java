// Stand-in for the Z9 platform: door access modifiers of a privilege (embedded).
package z9.om.cred.priv;

import javax.persistence.*;

@Embeddable
public class DoorAccessModifiers {
    public Boolean administrator;
    public Boolean owner;
    public Boolean emergencyStaticStateLockedExempt;
}
