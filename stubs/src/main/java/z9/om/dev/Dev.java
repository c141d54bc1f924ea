// Stand-in for the Z9 platform: the device entity (root of Controller, Door, DevGroup).
package z9.om.dev;

import java.util.Date;
import javax.persistence.*;
import org.hibernate.annotations.OptimisticLock;
import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.Node;
import z9.om.Site;
import z9.om.dev.state.*;
import z9.om.dev.types.DoorModeType;

@Entity
@Table(name = "dev")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "dtype")
public abstract class Dev implements AccountLinked {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) public Integer unid;
    @Version @Column(columnDefinition = "integer default 0 not null") public Integer version;
    @Enumerated(EnumType.STRING) public DevType devType;
    public String name;
    @Temporal(TemporalType.TIMESTAMP) public Date created;
    @Temporal(TemporalType.TIMESTAMP) public Date lastModified;
    @Column(columnDefinition = "boolean default false not null") public boolean enabled;
    @Enumerated(EnumType.STRING) public DevPlatform devPlatform;
    @Enumerated(EnumType.STRING) public DevMod devMod;
    @Enumerated(EnumType.STRING) public DevUse devUse;
    @Enumerated(EnumType.STRING) public DevSubType devSubType;
    @ManyToOne public Dev physicalParent;
    @ManyToOne public Node node;
    @ManyToOne public Site site;
    @ManyToOne public Account account;
    public String externalId;
    @Embedded public DevConfig devConfig = new DevConfig();

    // Device state, written by DbFacade.changeDevAspectState; it does not bump the version.
    @OptimisticLock(excluded = true) @Enumerated(EnumType.STRING) public CommState commState;
    @OptimisticLock(excluded = true) @Enumerated(EnumType.STRING) public CommActivityState commActivityState;
    @OptimisticLock(excluded = true) @Enumerated(EnumType.STRING) public CommEncryptionState commEncryptionState;
    @OptimisticLock(excluded = true) @Enumerated(EnumType.STRING) public CommOfflineReason commOfflineReason;
    @OptimisticLock(excluded = true) @Enumerated(EnumType.STRING) public BatteryState batteryState;
    @OptimisticLock(excluded = true) @Enumerated(EnumType.STRING) public DoorModeType doorModeType;
    @OptimisticLock(excluded = true) @Column(length = 1000) public String externalState;

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public String getExternalId() { return externalId; }
    @Override public Account getAccount() { return account; }
}
