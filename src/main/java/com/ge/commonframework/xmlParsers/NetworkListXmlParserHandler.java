/*
 * SAX handler that turns the Wi-Fi module's network list into WifiNetworkInfo objects, one per
 * networks element. startElement empties the shared text buffer and, on networks, resets the SSID
 * and security mode. characters adds to the buffer. endElement stores the buffer as the SSID or
 * trimmed mode, and at the closing networks tag adds the pair to result. The state carries across
 * calls, so one instance serves one parse.
 */
package com.ge.commonframework.xmlParsers;

import com.ge.commonframework.dataModel.WifiNetworkInfo;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;

/**
 * Reads the network list of the appliance's Wi-Fi module (the answer to GET networks):
 * <pre>
 * &lt;commissioningNetworksAvailableUriType&gt;
 *   &lt;networks&gt;&lt;ssid&gt;&lt;![CDATA[Home]]&gt;&lt;/ssid&gt;&lt;securityMode&gt;WPA2_AES_PSK&lt;/securityMode&gt;&lt;/networks&gt;
 *   ...
 * &lt;/commissioningNetworksAvailableUriType&gt;
 * </pre>
 * Each networks element is one network, in the order of the document; the SSID is kept exactly as
 * written (CDATA or escaped text), the security mode without surrounding blanks.
 */
public class NetworkListXmlParserHandler extends DefaultHandler {

    /**
     * getResult returns this list itself, in document order, not a copy.
     */
    private final ArrayList<WifiNetworkInfo> result = new ArrayList<>();
    /**
     * Emptied at every start and end tag, so it holds only the text since the last tag; characters
     * may deliver that text in several chunks.
     */
    private final StringBuilder text = new StringBuilder();
    private String ssid;
    private String securityMode;
    private boolean inNetwork = false;

    public ArrayList<WifiNetworkInfo> getResult() {
        return result;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String name = elementName(localName, qName);
        if (name.equals("networks")) {
            inNetwork = true;
            // A network with no ssid or securityMode child is added with "" for that field, not
            // with the previous network's value.
            ssid = "";
            securityMode = "";
        }
        text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = elementName(localName, qName);
        if (inNetwork && name.equals("ssid")) {
            ssid = text.toString();
        } else if (inNetwork && name.equals("securityMode")) {
            securityMode = text.toString().trim();
        } else if (name.equals("networks")) {
            inNetwork = false;
            result.add(new WifiNetworkInfo(ssid, securityMode));
        }
        text.setLength(0);
    }

    /**
     * Uses qName when localName is null or empty, which SAX parsers do without namespace
     * processing; SingleDataXmlParserHandler uses this too.
     */
    static String elementName(String localName, String qName) {
        return localName == null || localName.isEmpty() ? qName : localName;
    }
}
