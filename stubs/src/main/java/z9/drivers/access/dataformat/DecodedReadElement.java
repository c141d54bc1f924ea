// Stand-in for the Z9 platform: one field value of a card read.
package z9.drivers.access.dataformat;

import java.math.BigInteger;
import z9.om.cred.dataformat.DataFormatField;

public class DecodedReadElement {
    public DataFormatField field;
    public BigInteger value;

    public DecodedReadElement(DataFormatField field, BigInteger value) {
        this.field = field;
        this.value = value;
    }
}
