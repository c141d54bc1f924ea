// Stand-in for the Z9 platform: the event entity.
package z9.om.evt;

import java.util.Date;
import javax.persistence.*;
import z9.om.Account;
import z9.om.cred.Cred;
import z9.om.credholder.CredHolder;
import z9.om.dev.Dev;

@Entity
public class Evt {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) public Integer unid;
    @Enumerated(EnumType.STRING) public EvtCode evtCode;
    @Enumerated(EnumType.STRING) public EvtSubCode evtSubCode;
    public String modifiers;
    @ManyToOne public Dev dev;
    @ManyToOne public Cred cred;
    @ManyToOne public CredHolder credHolder;
    @ManyToOne public Account account;
    public String externalEvtCodeId;
    public String externalEvtCodeText;
    public String externalSubCodeText;
    @Temporal(TemporalType.TIMESTAMP) public Date hwDateTime;
    @Temporal(TemporalType.TIMESTAMP) public Date dbDateTime;
}
