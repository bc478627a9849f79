/* Stand-in for an outside security SDK's pad config holder (not served here): it keeps what is set. */
package com.ccit.wlan;

public class IPDress_ForPad {
    private String strApplySecCertIP;
    private String strGetDeviceName;
    private String strDeviceOuthIp;

    public String getStrApplySecCertIP() {
        return strApplySecCertIP;
    }

    public void setStrApplySecCertIP(String value) {
        strApplySecCertIP = value;
    }

    public String getStrGetDeviceName() {
        return strGetDeviceName;
    }

    public void setStrGetDeviceName(String value) {
        strGetDeviceName = value;
    }

    public String getStrDeviceOuthIp() {
        return strDeviceOuthIp;
    }

    public void setStrDeviceOuthIp(String value) {
        strDeviceOuthIp = value;
    }
}
