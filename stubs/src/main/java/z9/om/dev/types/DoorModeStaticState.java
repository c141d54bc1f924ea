// Stand-in for the Z9 platform: the DoorModeStaticState enum.
package z9.om.dev.types;

public enum DoorModeStaticState {
    UNLOCKED,
    LOCKED
}
