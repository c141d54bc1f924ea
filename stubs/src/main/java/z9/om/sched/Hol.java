// Stand-in for the Z9 platform: the holiday entity.
package z9.om.sched;

import javax.persistence.*;
import z9.om.Account;
import z9.om.AccountLinked;

@Entity
public class Hol implements AccountLinked {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) public Integer unid;
    @Version @Column(columnDefinition = "integer default 0 not null") public Integer version;
    @ManyToOne public Account account;
    @ManyToOne public HolCal holCal;
    public String name;
    @Column(name = "hol_date") public java.sql.Date date;
    @Column(columnDefinition = "boolean default false not null") public boolean preserveSchedDay;
    @Column(name = "repeat_", columnDefinition = "boolean default false not null") public boolean repeat;
    public Integer numYearsRepeat;
    @Column(columnDefinition = "integer default 1 not null") public int numDays;

    public boolean isPreserveSchedDay() { return preserveSchedDay; }
    public boolean isRepeat() { return repeat; }
    @Override public Account getAccount() { return account; }
}
