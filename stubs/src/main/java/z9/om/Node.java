// Stand-in for the Z9 platform: the node (server) entity.
package z9.om;

import javax.persistence.*;

@Entity
public class Node {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) public Integer unid;
    public String name;
    public String uuid;
}
