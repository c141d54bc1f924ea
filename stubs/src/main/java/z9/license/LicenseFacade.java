// Stand-in for the Z9 platform: licence checks. There is no licence here, so every check refuses.
package z9.license;

import z9.om.Account;
import z9.om.dev.DevPlatform;

public class LicenseFacade {
    public static void verifyDevPlatform(DevPlatform devPlatform, Account account) {
        throw new LicenseException("no licence for dev platform " + devPlatform);
    }
}
