// Stand-in for the Z9 platform: the DevCreationTemplateType enum.
package z9.om.api;

public enum DevCreationTemplateType {
    IO_CONTROLLER_DORMAKABA_EPLEX_INTEGRATION,
    /** Another platform's template: not registered by the ePlex holder. */
    IO_CONTROLLER_OTHER_INTEGRATION
}
