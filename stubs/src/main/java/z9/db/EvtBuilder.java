// Stand-in for the Z9 platform: builds an Evt.
package z9.db;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import org.joda.time.DateTime;
import z9.om.cred.Cred;
import z9.om.credholder.CredHolder;
import z9.om.dev.Dev;
import z9.om.evt.Evt;
import z9.om.evt.EvtCode;
import z9.om.evt.EvtModifier;
import z9.om.evt.EvtSubCode;

public class EvtBuilder {
    private final EvtCode evtCode;
    private final EvtSubCode evtSubCode;
    private final Set<EvtModifier> modifiers = new LinkedHashSet<>();
    private Dev dev;
    private Cred cred;
    private CredHolder credHolder;
    private String externalEvtCodeId;
    private String externalEvtCodeText;
    private String externalSubCodeText;
    private Date hwDateTime;
    private Date dbDateTime;

    public EvtBuilder(EvtCode evtCode) {
        this(evtCode, null);
    }

    public EvtBuilder(EvtCode evtCode, EvtSubCode evtSubCode) {
        this.evtCode = evtCode;
        this.evtSubCode = evtSubCode;
    }

    public EvtBuilder dev(Dev dev) { this.dev = dev; return this; }

    public EvtBuilder externalEvtCodeId(String id) { this.externalEvtCodeId = id; return this; }

    public EvtBuilder externalEvtCodeText(String text) { this.externalEvtCodeText = text; return this; }

    public EvtBuilder externalSubCodeText(String text) { this.externalSubCodeText = text; return this; }

    public EvtBuilder evtModifier(EvtModifier modifier) { modifiers.add(modifier); return this; }

    public EvtBuilder credAndCredHolder(Cred cred) {
        this.cred = cred;
        this.credHolder = cred == null ? null : cred.credHolder;
        return this;
    }

    // Hardware time from the device; database time is now.
    public EvtBuilder hwAnddbDateTime(DateTime hwDateTime) {
        this.hwDateTime = hwDateTime == null ? null : hwDateTime.toDate();
        this.dbDateTime = new Date();
        return this;
    }

    public Evt build() {
        Evt evt = new Evt();
        evt.evtCode = evtCode;
        evt.evtSubCode = evtSubCode;
        evt.modifiers = modifiers.isEmpty() ? null : modifiers.stream().map(Enum::name).collect(Collectors.joining(","));
        evt.dev = dev;
        evt.cred = cred;
        evt.credHolder = credHolder;
        evt.account = dev != null ? dev.account : cred != null ? cred.account : null;
        evt.externalEvtCodeId = externalEvtCodeId;
        evt.externalEvtCodeText = externalEvtCodeText;
        evt.externalSubCodeText = externalSubCodeText;
        evt.dbDateTime = dbDateTime != null ? dbDateTime : new Date();
        evt.hwDateTime = hwDateTime != null ? hwDateTime : evt.dbDateTime;
        return evt;
    }
}
