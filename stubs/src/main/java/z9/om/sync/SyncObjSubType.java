// Stand-in for the Z9 platform: the SyncObjSubType enum.
package z9.om.sync;

public enum SyncObjSubType {
    DEV_DOOR,
    CRED_DOOR,
    PRIV_DOOR,
    SCHED_ACCESS,
    SCHED_DOOR_MODE
}
