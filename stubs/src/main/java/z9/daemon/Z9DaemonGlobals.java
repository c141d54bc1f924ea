// Stand-in for the Z9 platform: what the daemon hands to drivers.
package z9.daemon;

import z9.db.DbFacade;

public class Z9DaemonGlobals {
    public DaemonConfig daemonConfig;
    public DbFacade dbFacade;
}
