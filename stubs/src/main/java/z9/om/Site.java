// Stand-in for the Z9 platform: the site entity.
package z9.om;

import java.util.Date;
import javax.persistence.*;
import z9.om.dev.DevPlatform;

@Entity
public class Site implements ExternallyIdentified, AccountLinked {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) public Integer unid;
    @Version @Column(columnDefinition = "integer default 0 not null") public Integer version;
    @Temporal(TemporalType.TIMESTAMP) public Date created;
    @Temporal(TemporalType.TIMESTAMP) public Date lastModified;
    @Enumerated(EnumType.STRING) public DevPlatform devPlatform;
    public String name;
    public String externalId;
    @ManyToOne public Account account;

    @Override public String getExternalId() { return externalId; }
    @Override public Account getAccount() { return account; }
}
