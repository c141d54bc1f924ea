// Stand-in for the Z9 platform: the BatteryState enum.
package z9.om.dev.state;

public enum BatteryState {
    BATTERY_OK,
    BATTERY_LOW,
    BATTERY_FAIL
}
