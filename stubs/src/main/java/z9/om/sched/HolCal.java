// Stand-in for the Z9 platform: the holiday calendar entity.
package z9.om.sched;

import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;
import z9.om.Account;
import z9.om.AccountLinked;

@Entity
public class HolCal implements AccountLinked {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) public Integer unid;
    @Version @Column(columnDefinition = "integer default 0 not null") public Integer version;
    @ManyToOne public Account account;
    public String name;
    @OneToMany(mappedBy = "holCal", fetch = FetchType.EAGER)
    public Set<Hol> hols = new HashSet<>();

    @Override public Account getAccount() { return account; }
}
