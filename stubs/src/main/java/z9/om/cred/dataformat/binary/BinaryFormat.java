// Stand-in for the Z9 platform: a binary card format (length and field layout).
package z9.om.cred.dataformat.binary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BinaryFormat {
    public String name;
    public int maxBits;
    public List<BinaryFormatField> fields = new ArrayList<>();

    public BinaryFormat() {
    }

    public BinaryFormat(String name, int maxBits, BinaryFormatField... fields) {
        this.name = name;
        this.maxBits = maxBits;
        this.fields.addAll(Arrays.asList(fields));
    }
}
