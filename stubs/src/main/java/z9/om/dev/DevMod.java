// Stand-in for the Z9 platform: the DevMod enum.
package z9.om.dev;

public enum DevMod {
    IO_CONTROLLER_DORMAKABA_EPLEX_INTEGRATION,
    IO_CONTROLLER_DORMAKABA_EPLEX_GATEWAY,
    DOOR_DORMAKABA_EPLEX
}
