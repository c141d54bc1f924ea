// Stand-in for the Z9 platform: the credential entity.
package z9.om.cred;

import java.util.Date;
import javax.persistence.*;
import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.credholder.CredHolder;

@Entity
public class Cred implements AccountLinked {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) public Integer unid;
    @Version @Column(columnDefinition = "integer default 0 not null") public Integer version;
    @ManyToOne public Account account;
    public String name;
    @Enumerated(EnumType.STRING) public CredLifecycle lifecycle;
    @Column(columnDefinition = "boolean default false not null") public boolean enabled;
    @Temporal(TemporalType.TIMESTAMP) public Date effective;
    @Temporal(TemporalType.TIMESTAMP) public Date expires;
    @Embedded public CardPin cardPin;
    @ManyToOne public CredHolder credHolder;

    public boolean isEnabled() { return enabled; }
    @Override public Account getAccount() { return account; }
}
