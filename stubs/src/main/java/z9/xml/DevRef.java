// Stand-in for the Z9 platform: a reference to a device.
package z9.xml;

import z9.om.dev.Dev;

public class DevRef {
    public Integer unid;
    public String externalId;
    public String name;

    public DevRef(Dev dev) {
        unid = dev.unid;
        externalId = dev.externalId;
        name = dev.name;
    }

    @Override public String toString() { return "Dev[unid=" + unid + ",name=" + name + "]"; }
}
