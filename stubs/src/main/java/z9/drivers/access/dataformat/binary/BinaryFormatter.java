// Stand-in for the Z9 platform: writes a card read's field values into a binary format's bits.
package z9.drivers.access.dataformat.binary;

import java.math.BigInteger;
import z9.drivers.access.dataformat.BitBuffer;
import z9.drivers.access.dataformat.DecodedRead;
import z9.drivers.access.dataformat.DecodedReadElement;
import z9.om.cred.dataformat.binary.BinaryFormat;
import z9.om.cred.dataformat.binary.BinaryFormatField;

public class BinaryFormatter {
    private final BinaryFormat format;

    public BinaryFormatter(BinaryFormat format) {
        this.format = format;
    }

    /** Each element's value goes MSB first into the bits of its field; fields absent from the format are ignored. */
    public void encode(BitBuffer bb, DecodedRead read) {
        for (DecodedReadElement e : read.elements) {
            for (BinaryFormatField f : format.fields) {
                if (f.field != e.field) continue;
                BigInteger v = e.value;
                if (v.signum() < 0 || v.bitLength() > f.numBits) {
                    throw new IllegalArgumentException(e.field + " value " + v + " does not fit " + f.numBits + " bits");
                }
                for (int i = 0; i < f.numBits; i++) {
                    bb.set(f.startBit + i, v.testBit(f.numBits - 1 - i));
                }
            }
        }
    }
}
