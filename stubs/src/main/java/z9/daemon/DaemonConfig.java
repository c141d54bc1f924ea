// Stand-in for the Z9 platform: the daemon configuration.
package z9.daemon;

public class DaemonConfig {
    public NodeConfig nodeConfig;
    public DormakabaEPlexDriverConfig dormakabaEPlexDriverConfig;
}
