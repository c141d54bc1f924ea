// Stand-in for the Z9 platform: the CommState enum.
package z9.om.dev.state;

public enum CommState {
    ONLINE,
    OFFLINE
}
