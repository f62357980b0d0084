// Stand-in for the host program's interface of a driver's event-polling progress.
package z9.drivers.apisync;

public interface ApiSyncPollEvtsIterator {
    boolean hasMore();
}
