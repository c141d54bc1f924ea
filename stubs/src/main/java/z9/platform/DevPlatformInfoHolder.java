// Stand-in for the Z9 platform: a device platform's entry point, loaded by reflection.
package z9.platform;

public interface DevPlatformInfoHolder {
    DevPlatformInfo getInstance();
}
