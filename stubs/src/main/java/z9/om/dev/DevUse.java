// Stand-in for the Z9 platform: the DevUse enum.
package z9.om.dev;

public enum DevUse {
    IO_CONTROLLER_SECONDARY
}
