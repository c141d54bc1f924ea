// Stand-in for the Z9 platform: objects that belong to an account.
package z9.om;

public interface AccountLinked {
    Account getAccount();
}
