// Stand-in for the Z9 platform: where one field sits in a binary card format (bit 0 = first bit).
package z9.om.cred.dataformat.binary;

import z9.om.cred.dataformat.DataFormatField;

public class BinaryFormatField {
    public DataFormatField field;
    public int startBit;
    public int numBits;

    public BinaryFormatField() {
    }

    public BinaryFormatField(DataFormatField field, int startBit, int numBits) {
        this.field = field;
        this.startBit = startBit;
        this.numBits = numBits;
    }
}
