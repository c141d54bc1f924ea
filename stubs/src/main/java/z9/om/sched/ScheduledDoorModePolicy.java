// Stand-in for the Z9 platform: a door mode a schedule applies to a door.
package z9.om.sched;

import javax.persistence.*;
import z9.om.dev.types.Door;
import z9.om.dev.types.DoorModeType;

@Entity
public class ScheduledDoorModePolicy {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) public Integer unid;
    @ManyToOne public Sched sched;
    @ManyToOne public Door door;
    @Enumerated(EnumType.STRING) public DoorModeType doorModeType;
}
