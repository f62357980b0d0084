// Stand-in for the host program's interface of a driver's selective-delete progress.
package z9.drivers.apisync;

public interface ApiSyncSelectiveDeleteIterator {
    boolean hasMore();
}
