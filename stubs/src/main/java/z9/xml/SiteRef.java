// Stand-in for the Z9 platform: a printable reference to a site.
package z9.xml;

import z9.om.Site;

public class SiteRef {
    public Integer unid;
    public String name;

    public SiteRef(Site site) {
        unid = site.unid;
        name = site.name;
    }

    @Override public String toString() { return "Site[unid=" + unid + ",name=" + name + "]"; }
}
