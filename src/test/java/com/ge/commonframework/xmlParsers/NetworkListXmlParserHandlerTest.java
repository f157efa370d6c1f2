/*
 * Feeds a networks-list XML document through a SAX parser with NetworkListXmlParserHandler and
 * checks the WifiNetworkInfo list it collects. list wraps each network fragment in a networks
 * element inside the root element, parse runs a fresh handler over that string, and the test
 * checks that entries keep document order and their decoded, trimmed text.
 */
package com.ge.commonframework.xmlParsers;

import static org.junit.Assert.assertEquals;

import com.ge.commonframework.dataModel.WifiNetworkInfo;

import org.junit.Test;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

/**
 * The network list of a Wi-Fi module (its answer to GET networks), parsed as the commissioning
 * flows parse it.
 */
public class NetworkListXmlParserHandlerTest {

    /**
     * A new handler per call means no entries carry over between parses; getResult is read only
     * after parse has consumed the whole document.
     */
    private static ArrayList<WifiNetworkInfo> parse(String xml) throws Exception {
        NetworkListXmlParserHandler handler = new NetworkListXmlParserHandler();
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
        return handler.getResult();
    }

    private static String list(String... networks) {
        StringBuilder xml = new StringBuilder("<commissioningNetworksAvailableUriType>");
        for (String network : networks) {
            xml.append("<networks>").append(network).append("</networks>");
        }
        return xml.append("</commissioningNetworksAvailableUriType>").toString();
    }

    @Test
    public void eachNetworkKeepsItsNameAndSecurityModeInOrder() throws Exception {
        // The first ssid hides a non-ASCII letter, angle brackets, an ampersand and quotes inside
        // CDATA; the second uses an entity and puts whitespace around securityMode, which the
        // assertions expect trimmed to Disabled.
        ArrayList<WifiNetworkInfo> networks = parse(list(
                "<ssid><![CDATA[Caf\u00e9 <5G> & \"Bar\"]]></ssid><securityMode>WPA2_AES_PSK</securityMode>",
                "<ssid>Guest &amp; Co</ssid>\n  <securityMode> Disabled </securityMode>"));

        assertEquals(2, networks.size());
        assertEquals("Caf\u00e9 <5G> & \"Bar\"", networks.get(0).getSsid());
        assertEquals("WPA2_AES_PSK", networks.get(0).getSecurityMode());
        assertEquals("Guest & Co", networks.get(1).getSsid());
        assertEquals("Disabled", networks.get(1).getSecurityMode());
    }
}
