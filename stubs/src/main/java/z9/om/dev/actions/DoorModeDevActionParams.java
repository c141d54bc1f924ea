// Stand-in for the Z9 platform: parameters of a door mode change action.
package z9.om.dev.actions;

import z9.om.dev.types.DoorMode;

public class DoorModeDevActionParams {
    public boolean resetToDefault;
    public DoorMode doorMode;

    public boolean isResetToDefault() { return resetToDefault; }
}
