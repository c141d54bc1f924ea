// Stand-in for the Z9 platform: the handle an integration driver shares with its door driver.
package z9.drivers.apisync;

public class DriverManagedStateDistributor {
}
