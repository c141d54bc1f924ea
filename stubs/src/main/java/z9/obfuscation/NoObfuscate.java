// Stand-in for the Z9 platform: marks classes the obfuscator must keep.
package z9.obfuscation;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NoObfuscate {
    NoObfuscateReason reason();
}
