// Stand-in for the Z9 platform: the fields a card data format carries.
package z9.om.cred.dataformat;

public enum DataFormatField {
    CRED_NUM,
    FACILITY_CODE,
    ISSUE_CODE
}
