// Stand-in for the host program's change of one aspect of a device's state.
package z9.db.devstatedelta;

public class DevStateDelta {
    /** A DevAspect, or the state's enum class for the comm and encryption states. */
    public final Object aspect;
    public final Object value;

    public DevStateDelta(Object aspect, Object value) {
        this.aspect = aspect;
        this.value = value;
    }
}
