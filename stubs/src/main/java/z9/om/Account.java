// Stand-in for the Z9 platform: the account entity.
package z9.om;

import javax.persistence.*;

@Entity
public class Account {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) public Integer unid;
    @Version @Column(columnDefinition = "integer default 0 not null") public Integer version;
    public String name;
}
