// Stand-in for the Z9 platform: one door (or door group) grant of a privilege, with an optional schedule.
package z9.om.sched;

import javax.persistence.*;
import z9.om.cred.priv.DoorAccessPriv;
import z9.om.dev.types.DevGroup;
import z9.om.dev.types.Door;

@Entity
public class DoorAccessPrivElement {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) public Integer unid;
    @ManyToOne public DoorAccessPriv priv;
    @ManyToOne @JoinColumn(name = "door_unid") public Door door;
    @ManyToOne @JoinColumn(name = "devgroup_unid") public DevGroup devGroup;
    @ManyToOne public Sched sched;
}
