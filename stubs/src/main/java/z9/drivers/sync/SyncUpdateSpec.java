// Stand-in for the Z9 platform: what a sync records for an object (its remote tag).
package z9.drivers.sync;

public class SyncUpdateSpec {
    public Object obj;
    public String remoteTag;

    public static SyncUpdateSpec buildUpdate(Object obj, String remoteTag, Object extra) {
        SyncUpdateSpec spec = new SyncUpdateSpec();
        spec.obj = obj;
        spec.remoteTag = remoteTag;
        return spec;
    }
}
