// Stand-in for the Z9 platform: type argument for drivers without selective delete.
package z9.drivers.apisync;

public final class UnusedApiSyncSelectiveDeleteIterator {
    private UnusedApiSyncSelectiveDeleteIterator() {
    }
}
