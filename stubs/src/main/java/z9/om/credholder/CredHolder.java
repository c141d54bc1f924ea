// Stand-in for the Z9 platform: the credential holder (person) entity.
package z9.om.credholder;

import java.util.HashSet;
import java.util.Set;
import javax.persistence.*;
import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.cred.Cred;
import z9.om.cred.priv.DoorAccessPriv;

@Entity
public class CredHolder implements AccountLinked {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) public Integer unid;
    @Version @Column(columnDefinition = "integer default 0 not null") public Integer version;
    @ManyToOne public Account account;
    public String name;
    @Column(columnDefinition = "boolean default false not null") public boolean enabled;
    @OneToMany(mappedBy = "credHolder", fetch = FetchType.EAGER)
    public Set<Cred> creds = new HashSet<>();
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "credholder_priv")
    public Set<DoorAccessPriv> doorAccessPrivs = new HashSet<>();

    @Override public Account getAccount() { return account; }
}
