// Stand-in for the Z9 platform: a credential's card number and PIN (embedded in Cred).
package z9.om.cred;

import java.math.BigInteger;
import javax.persistence.*;

@Embeddable
public class CardPin {
    public BigInteger credNum;
    public Integer facilityCode;
    public BigInteger issueCode;
}
