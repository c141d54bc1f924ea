// Stand-in for the Z9 platform: one time interval of a schedule.
package z9.om.sched;

import java.sql.Time;
import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;

@Entity
public class SchedElement {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) public Integer unid;
    @ManyToOne public Sched sched;
    @Column(name = "start_time") public Time start;
    @Column(name = "stop_time") public Time stop;
    @ElementCollection(fetch = FetchType.EAGER)
    @Enumerated(EnumType.STRING)
    public Set<SchedDay> schedDays = new HashSet<>();

    public SchedElement() {
    }
}
