// Stand-in for the Z9 platform: a reference to an account.
package z9.xml;

import z9.om.Account;

public class AccountRef {
    public Integer unid;
    public String name;

    public AccountRef(Account account) {
        unid = account.unid;
        name = account.name;
    }

    @Override public String toString() { return "Account[unid=" + unid + ",name=" + name + "]"; }
}
