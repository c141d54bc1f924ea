// Stand-in for the Z9 platform: the CredLifecycle enum.
package z9.om.cred;

public enum CredLifecycle {
    ACTIVE,
    COMMAND_CODE
}
