// Stand-in for the host program's licence server: it has no licences, so every check is refused.
package z9.license;

import z9.om.Account;
import z9.om.dev.DevPlatform;

public class LicenseFacade {
    public static void verifyDevPlatform(DevPlatform devPlatform, Account account) {
        throw new SecurityException("Not licensed: dev platform " + devPlatform);
    }
}
