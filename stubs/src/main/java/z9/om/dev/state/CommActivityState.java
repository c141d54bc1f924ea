// Stand-in for the Z9 platform: the CommActivityState enum.
package z9.om.dev.state;

public enum CommActivityState {
    IDLE,
    SYNC
}
