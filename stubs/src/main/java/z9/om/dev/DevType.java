// Stand-in for the Z9 platform: the DevType enum.
package z9.om.dev;

public enum DevType {
    CONTROLLER,
    DOOR,
    DEV_GROUP
}
