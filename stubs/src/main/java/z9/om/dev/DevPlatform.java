// Stand-in for the Z9 platform: the DevPlatform enum.
package z9.om.dev;

public enum DevPlatform {
    DORMAKABA_EPLEX
}
