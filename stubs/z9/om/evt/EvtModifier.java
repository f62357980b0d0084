// Stand-in for the host program's event modifiers.
package z9.om.evt;

public enum EvtModifier { INACCURATE_HW_TIME }
