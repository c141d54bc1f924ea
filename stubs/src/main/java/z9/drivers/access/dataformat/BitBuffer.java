// Stand-in for the Z9 platform: a fixed-capacity bit string (bit 0 = leftmost).
package z9.drivers.access.dataformat;

import java.util.BitSet;

public class BitBuffer {
    private final int lengthBits;
    private final BitSet bits;

    public BitBuffer(int capacityBits, int lengthBits) {
        if (lengthBits < 0 || lengthBits > capacityBits) {
            throw new IllegalArgumentException("length " + lengthBits + " outside capacity " + capacityBits);
        }
        this.lengthBits = lengthBits;
        this.bits = new BitSet(capacityBits);
    }

    public void set(int index, boolean value) {
        check(index);
        bits.set(index, value);
    }

    private void check(int index) {
        if (index < 0 || index >= lengthBits) throw new IndexOutOfBoundsException("bit " + index + " of " + lengthBits);
    }

    public String toBinaryString() {
        StringBuilder sb = new StringBuilder(lengthBits);
        for (int i = 0; i < lengthBits; i++) sb.append(bits.get(i) ? '1' : '0');
        return sb.toString();
    }
}
