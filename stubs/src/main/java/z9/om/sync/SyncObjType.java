// Stand-in for the Z9 platform: the SyncObjType enum.
package z9.om.sync;

public enum SyncObjType {
    SITE,
    DEV,
    CRED,
    CRED_HOLDER,
    PRIV,
    SCHED,
    HOL
}
