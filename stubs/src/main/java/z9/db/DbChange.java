// Stand-in for the Z9 platform: a database change notice passed to drivers (type only).
package z9.db;

public class DbChange {
}
