// Stand-in for the Z9 platform: the CommEncryptionState enum.
package z9.om.dev.state;

public enum CommEncryptionState {
    UNENCRYPTED,
    ENCRYPTED
}
