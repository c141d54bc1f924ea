// Stand-in for the Z9 platform: objects known by an id in an external system.
package z9.om;

public interface ExternallyIdentified {
    String getExternalId();
}
