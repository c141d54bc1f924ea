// Stand-in for the Z9 platform: a reference to a site, by unid.
package z9.om.evt;

public class EvtSiteRef {
    public Integer unid;

    @Override public String toString() { return "EvtSiteRef[unid=" + unid + "]"; }
}
