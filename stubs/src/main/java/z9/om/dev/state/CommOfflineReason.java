// Stand-in for the Z9 platform: the CommOfflineReason enum.
package z9.om.dev.state;

public enum CommOfflineReason {
    NETWORK,
    GENERIC
}
