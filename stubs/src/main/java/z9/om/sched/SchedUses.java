// Stand-in for the Z9 platform: what a schedule is used for (embedded in Sched).
package z9.om.sched;

import javax.persistence.*;

@Embeddable
public class SchedUses {
    @Column(columnDefinition = "boolean default false not null") public boolean accessOnly;
    @Column(columnDefinition = "boolean default false not null") public boolean doorModeOnly;
}
