// Stand-in for the Z9 platform: the DevAuthenticationType enum.
package z9.om.dev;

public enum DevAuthenticationType {
    USERNAME_PASSWORD
}
