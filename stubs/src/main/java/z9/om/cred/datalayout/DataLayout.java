// Stand-in for the Z9 platform: a card data layout (type only).
package z9.om.cred.datalayout;

public class DataLayout {
}
