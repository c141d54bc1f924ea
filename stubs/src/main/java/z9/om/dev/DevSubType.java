// Stand-in for the Z9 platform: the DevSubType enum.
package z9.om.dev;

public enum DevSubType {
    IO_CONTROLLER_INTEGRATION
}
