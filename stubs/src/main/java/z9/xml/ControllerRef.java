// Stand-in for the Z9 platform: a printable reference to a controller.
package z9.xml;

import z9.om.dev.types.Controller;

public class ControllerRef {
    public Integer unid;
    public String name;

    public ControllerRef(Controller controller) {
        unid = controller.unid;
        name = controller.name;
    }

    @Override public String toString() { return "Controller[unid=" + unid + ",name=" + name + "]"; }
}
