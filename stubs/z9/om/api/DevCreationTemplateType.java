// Stand-in for the host program's device creation template types.
package z9.om.api;

public enum DevCreationTemplateType { DOOR_FATH_TANLOCK, IO_CONTROLLER_FATH_TANLOCK_API_PLACEHOLDER }
