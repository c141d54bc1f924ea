// Stand-in for the Z9 platform: the NoObfuscateReason enum.
package z9.obfuscation;

public enum NoObfuscateReason {
    REFLECTION,
    EXTERNAL
}
