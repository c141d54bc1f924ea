// Stand-in for the Z9 platform: holder of a caller's database session (type only).
package z9.db;

public class SessionHolder {
}
