/* Stand-in for an outside security SDK's phone config holder (not served here): it keeps what is set. */
package com.ccit.wlan.phone;

public class IPDress_ForPhone {
    private String strApplySecCertIP;
    private String strSMSNumber;

    public String getStrApplySecCertIP() {
        return strApplySecCertIP;
    }

    public void setStrApplySecCertIP(String value) {
        strApplySecCertIP = value;
    }

    public String getStrSMSNumber() {
        return strSMSNumber;
    }

    public void setStrSMSNumber(String value) {
        strSMSNumber = value;
    }
}
