/*
 * Checks NetworkUtil against faked connectivity on the running game activity. It covers the HTTP
 * client's timeouts and proxy, the proxy host and service URLs for each network, and the fixed
 * phone and pad configs and certificate.
 */
package com.zentezo.vending.network;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import com.ccit.wlan.IPDress_ForPad;
import com.ccit.wlan.phone.IPDress_ForPhone;
import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.cocos2dx.FishGame.GameCase;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class NetworkUtilTest extends GameCase {
    private void network(String extra) {
        // A null extra leaves no active network; otherwise a connected mobile network carries the
        // given extra info.
        NetworkInfo info = null;
        if (extra != null) {
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
            shadowOf(info).setExtraInfo(extra);
        }
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    @Test
    public void createHttpClientSetsTimeoutsAndCmwapProxy() {
        // The first value becomes the socket timeout and the second the connection timeout, as the
        // assertions below check.
        NetworkUtil.setTimeouts(1234, 5678);
        try {
            network("cmwap");
            HttpParams p = NetworkUtil.createHttpClient(activity).getParams();
            assertEquals(1234, p.getParameter(CoreConnectionPNames.SO_TIMEOUT));
            assertEquals(5678, p.getParameter(CoreConnectionPNames.CONNECTION_TIMEOUT));
            assertEquals(new HttpHost("10.0.0.172", 80, "http"), p.getParameter(ConnRoutePNames.DEFAULT_PROXY));
            network("cmnet");
            assertNull(NetworkUtil.createHttpClient(activity).getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY));
            network(null);
            // Without an active network no client is created.
            assertNull(NetworkUtil.createHttpClient(activity));
        } finally {
            // Restores the timeouts so that later tests do not inherit 1234 and 5678.
            NetworkUtil.setTimeouts(10000, 10000);
        }
    }

    @Test
    public void proxyHostAndUrlsFollowTheNetwork() {
        String[][] cases = {{"cmwap", "10.0.0.172"}, {"cmmm", "192.168.11.5"}, {"cmnet", null}};
        for (String[] c : cases) {
            network(c[0]);
            // The case's network name doubles as the failure message.
            assertEquals(c[0], c[1], NetworkUtil.getProxyHost(activity));
        }
        // The URLs are read while the last case's network is still active.
        assertEquals("http://service.example:8089/trust", NetworkUtil.getTrustUrl(activity));
        assertEquals("http://service.example:8089/taac", NetworkUtil.getTaacUrl(activity));
        network(null);
        assertNull(NetworkUtil.getProxyHost(activity));
        assertNull(NetworkUtil.getTrustUrl(activity));
        assertNull(NetworkUtil.getTaacUrl(activity));
    }

    @Test
    public void configsUseTheHostAndTheCertificateIsX509() throws Exception {
        String host = NetworkUtil.getHost() + ":8089";
        IPDress_ForPhone phone = NetworkUtil.createPhoneConfig();
        assertEquals(host, phone.getStrApplySecCertIP());
        assertEquals("10600000", phone.getStrSMSNumber());
        IPDress_ForPad pad = NetworkUtil.createPadConfig();
        // All three pad addresses equal the host with port 8089.
        assertEquals(Arrays.asList(host, host, host),
                Arrays.asList(pad.getStrApplySecCertIP(), pad.getStrGetDeviceName(), pad.getStrDeviceOuthIp()));
        byte[] der = Base64.getDecoder().decode(NetworkUtil.getCertificate());
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
        // Equality with the re-encoding proves the decoded bytes are exactly one certificate, with
        // no trailing data.
        assertArrayEquals(der, cert.getEncoded());
    }
}
