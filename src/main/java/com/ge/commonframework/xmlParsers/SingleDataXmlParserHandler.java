/*
 * SAX handler that captures the text of the first element whose name equals the tag set before
 * parsing. It counts nesting depth inside that element, so text of child elements is kept and the
 * capture ends only at the element's own closing tag. After the first match all further events are
 * ignored.
 */
package com.ge.commonframework.xmlParsers;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the text of one element of a small XML answer of the appliance's Wi-Fi module, such as
 * &lt;macid&gt;0A1B2C3D4E5F&lt;/macid&gt; for GET macid: the text of the first element named by
 * setTag, without surrounding blanks; "" when the document has no such element.
 */
public class SingleDataXmlParserHandler extends DefaultHandler {

    private String tag = "";
    private String result = "";
    private boolean found = false;
    /**
     * 0 outside the match, else 1 plus the open child elements; for <tag>x<b>y</b></tag> it is 1,
     * 2, 1, 0, and the result is "xy".
     */
    private int depth = 0;
    private final StringBuilder text = new StringBuilder();

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getResult() {
        return result;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (found) {
            return;
        }
        // Checked before the name, so a nested element named like the tag only deepens the count
        // rather than restarting the text.
        if (depth > 0) {
            depth++;
        } else if (NetworkListXmlParserHandler.elementName(localName, qName).equals(tag)) {
            depth = 1;
            text.setLength(0);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (!found && depth > 0) {
            text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (found || depth == 0) {
            return;
        }
        depth--;
        if (depth == 0) {
            result = text.toString().trim();
            found = true;
        }
    }
}
