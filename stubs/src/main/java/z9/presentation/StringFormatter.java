// Stand-in for the Z9 platform: display strings for model values.
package z9.presentation;

import z9.om.dev.DevMod;

public class StringFormatter {
    private static final StringFormatter INSTANCE = new StringFormatter();

    public static StringFormatter INSTANCE(String language) {
        return INSTANCE;
    }

    public String devModToStr(DevMod devMod) {
        if (devMod == null) return null;
        StringBuilder sb = new StringBuilder();
        for (String word : devMod.name().split("_")) {
            if (sb.length() > 0) sb.append(' ');
            if (word.equals("IO")) sb.append("I/O");
            else if (word.equals("EPLEX")) sb.append("ePlex");
            else sb.append(word.charAt(0)).append(word.substring(1).toLowerCase());
        }
        return sb.toString();
    }
}
