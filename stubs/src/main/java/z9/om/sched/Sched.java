// Stand-in for the Z9 platform: the schedule entity.
package z9.om.sched;

import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;
import z9.om.Account;
import z9.om.AccountLinked;

@Entity
public class Sched implements AccountLinked {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) public Integer unid;
    @Version @Column(columnDefinition = "integer default 0 not null") public Integer version;
    @ManyToOne public Account account;
    public String name;
    @Embedded public SchedUses uses = new SchedUses();
    @OneToMany(mappedBy = "sched", fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    public Set<SchedElement> elements = new HashSet<>();
    @OneToMany(mappedBy = "sched", fetch = FetchType.EAGER)
    public Set<DoorAccessPrivElement> doorAccessPrivElements = new HashSet<>();
    @OneToMany(mappedBy = "sched", fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    public Set<ScheduledDoorModePolicy> scheduledDoorModePolicies = new HashSet<>();

    @Override public Account getAccount() { return account; }
}
