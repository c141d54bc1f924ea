// Stand-in for the Z9 platform: the EvtModifier enum.
package z9.om.evt;

public enum EvtModifier {
    USED_PIN,
    USED_CARD
}
