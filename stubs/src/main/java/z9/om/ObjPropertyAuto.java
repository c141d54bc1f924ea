// Stand-in for the Z9 platform: Hibernate property names of the object model.
package z9.om;

public class ObjPropertyAuto {
    public static class ObjProperty {
        public final String propertyName;
        ObjProperty(String propertyName) { this.propertyName = propertyName; }
    }

    public static class Controller {
        public static final ObjProperty externalId = new ObjProperty("externalId");
        public static final ObjProperty devPlatform = new ObjProperty("devPlatform");
        public static final ObjProperty devMod = new ObjProperty("devMod");
    }

    public static class Site {
        public static final ObjProperty externalId = new ObjProperty("externalId");
    }
}
