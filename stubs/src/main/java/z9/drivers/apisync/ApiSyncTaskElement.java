// Stand-in for the Z9 platform: one object update or delete within a sync pass.
package z9.drivers.apisync;

import z9.drivers.sync.SyncStateElement;
import z9.drivers.sync.SyncUpdateSpec;
import z9.om.sync.SyncObjType;

public class ApiSyncTaskElement {
    public SyncObjType syncObjType;
    public Object obj;                 // null for a delete
    public Integer objUnid;
    public Integer objVersion;         // the version being synced (null for a delete)
    public SyncStateElement syncStateElement;
    public SyncUpdateSpec syncUpdateSpec;
    public Object apiUpdate;
    public Object apiDelete;

    public ApiSyncTaskElement(SyncObjType syncObjType, Object obj, Integer objUnid, Integer objVersion,
                              SyncStateElement syncStateElement, SyncUpdateSpec syncUpdateSpec) {
        this.syncObjType = syncObjType;
        this.obj = obj;
        this.objUnid = objUnid;
        this.objVersion = objVersion;
        this.syncStateElement = syncStateElement;
        this.syncUpdateSpec = syncUpdateSpec;
    }

    public boolean isDelete() {
        return obj == null;
    }

    @Override
    public String toString() {
        return syncObjType + ":" + objUnid + (obj == null ? "(delete)" : "(v" + objVersion + ")");
    }
}
