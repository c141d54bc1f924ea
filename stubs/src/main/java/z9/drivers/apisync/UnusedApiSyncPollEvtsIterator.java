// Stand-in for the Z9 platform: type argument for drivers without event polling iterators.
package z9.drivers.apisync;

public final class UnusedApiSyncPollEvtsIterator {
    private UnusedApiSyncPollEvtsIterator() {
    }
}
