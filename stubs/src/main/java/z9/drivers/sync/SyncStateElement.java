// Stand-in for the Z9 platform: the synced version and remote tag of one object.
package z9.drivers.sync;

import z9.om.sync.SyncObjType;

public class SyncStateElement {
    public final SyncObjType syncObjType;
    public final Integer objUnid;
    public Integer version;      // null = not synced (yet, or rewound)
    public String remoteTag;
    public boolean synced;       // false until an update reaches the device; false again once one is skipped

    public SyncStateElement(SyncObjType syncObjType, Integer objUnid) {
        this.syncObjType = syncObjType;
        this.objUnid = objUnid;
    }

    @Override
    public String toString() {
        return syncObjType + ":" + objUnid + "[v=" + version + ",tag=" + remoteTag + "]";
    }
}
