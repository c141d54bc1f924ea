// Stand-in for the Z9 platform: the door access privilege entity.
package z9.om.cred.priv;

import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;
import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.sched.DoorAccessPrivElement;

@Entity
public class DoorAccessPriv implements AccountLinked {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) public Integer unid;
    @Version @Column(columnDefinition = "integer default 0 not null") public Integer version;
    @ManyToOne public Account account;
    public String name;
    @Embedded public DoorAccessModifiers doorAccessModifiers = new DoorAccessModifiers();
    @OneToMany(mappedBy = "priv", fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    public Set<DoorAccessPrivElement> elements = new HashSet<>();

    @Override public Account getAccount() { return account; }
}
