// Stand-in for the host program's card data fields.
package z9.om.cred.dataformat;

public enum DataFormatField { CRED_NUM, FACILITY_CODE, ISSUE_CODE }
