// Stand-in for the Z9 platform: controller helpers shared by drivers.
package z9.drivers.spcore;

public class SpCoreDriverHelper {
    public static String mapTimeZoneIdToControllerPreferred(String tzId) {
        if ("UTC".equals(tzId) || "Z".equals(tzId)) return "Etc/UTC";
        return tzId;
    }
}
