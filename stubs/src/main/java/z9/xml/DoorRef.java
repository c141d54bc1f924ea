// Stand-in for the Z9 platform: a printable reference to a door.
package z9.xml;

import z9.om.dev.types.Door;

public class DoorRef {
    public Integer unid;
    public String name;

    public DoorRef(Door door) {
        unid = door.unid;
        name = door.name;
    }

    @Override public String toString() { return "Door[unid=" + unid + ",name=" + name + "]"; }
}
