// Stand-in for the Z9 platform: the field values of one card read.
package z9.drivers.access.dataformat;

import java.util.ArrayList;
import java.util.List;

public class DecodedRead {
    public List<DecodedReadElement> elements = new ArrayList<>();
}
