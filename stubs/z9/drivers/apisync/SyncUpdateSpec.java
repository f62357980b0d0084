// Stand-in for the host program's result of one sync step: the device's id of the object.
package z9.drivers.apisync;

public class SyncUpdateSpec {
    public String remoteTag;

    @Override
    public String toString() {
        return "SyncUpdateSpec(remoteTag=" + remoteTag + ")";
    }
}
