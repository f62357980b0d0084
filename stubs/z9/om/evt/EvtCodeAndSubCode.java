// Stand-in for the host program's pairs of event code and sub code.
package z9.om.evt;

public enum EvtCodeAndSubCode {
    DOOR_ACCESS_GRANTED(EvtCode.DOOR_ACCESS_GRANTED, null),
    DOOR_ACCESS_GRANTED__DOOR_ALREADY_OPEN(EvtCode.DOOR_ACCESS_GRANTED, EvtSubCode.DOOR_ALREADY_OPEN),
    DOOR_ACCESS_DENIED__EXTERNAL(EvtCode.DOOR_ACCESS_DENIED, EvtSubCode.EXTERNAL),
    DOOR_ACCESS_DENIED__ACCESS_DENIED_UNKNOWN_CRED_NUM(EvtCode.DOOR_ACCESS_DENIED, EvtSubCode.ACCESS_DENIED_UNKNOWN_CRED_NUM),
    DOOR_ACCESS_DENIED__ACCESS_DENIED_NO_CRED_HOLDER(EvtCode.DOOR_ACCESS_DENIED, EvtSubCode.ACCESS_DENIED_NO_CRED_HOLDER),
    DOOR_ACCESS_DENIED__ACCESS_DENIED_INACTIVE_CRED_HOLDER(EvtCode.DOOR_ACCESS_DENIED, EvtSubCode.ACCESS_DENIED_INACTIVE_CRED_HOLDER),
    EXTERNAL(EvtCode.EXTERNAL, null),
    LOCK_STARTUP(EvtCode.LOCK_STARTUP, null),
    DOOR_LOCKED(EvtCode.DOOR_LOCKED, null),
    DOOR_UNLOCKED(EvtCode.DOOR_UNLOCKED, null),
    DOOR_OPENED(EvtCode.DOOR_OPENED, null),
    DOOR_CLOSED(EvtCode.DOOR_CLOSED, null),
    DOOR_HELD_WARNING(EvtCode.DOOR_HELD_WARNING, null),
    DOOR_HELD(EvtCode.DOOR_HELD, null),
    DOOR_JAMMED(EvtCode.DOOR_JAMMED, null);

    public final EvtCode evtCode;
    public final EvtSubCode evtSubCode;

    EvtCodeAndSubCode(EvtCode evtCode, EvtSubCode evtSubCode) {
        this.evtCode = evtCode;
        this.evtSubCode = evtSubCode;
    }
}
