// Stand-in for the Z9 platform: a requested door mode.
package z9.om.dev.types;

public class DoorMode {
    public DoorModeStaticState staticState;
    public Boolean emergency;
}
