// Stand-in for the host program's parameters of a momentary unlock command.
package z9.om.dev.actions;

public class DoorMomentaryUnlockDevActionParams {
}
