// Stand-in for the Z9 platform: this node's identity.
package z9.daemon;

public class NodeConfig {
    public String nodeUuid;
    public Long nodeId;
}
