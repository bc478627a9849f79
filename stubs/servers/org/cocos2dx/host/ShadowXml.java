/*
 * Stand-in for the device's native Expat XML parser, which Robolectric (the host that runs the
 * game here) does not have: android.util.Xml.parse(String, ContentHandler) is handed to the JDK's
 * SAX parser. Named in src/test/resources/robolectric.properties, so every run uses it.
 */
package org.cocos2dx.host;

import android.util.Xml;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

@Implements(Xml.class)
public class ShadowXml {
    @Implementation
    protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(contentHandler);
            reader.parse(new InputSource(new StringReader(xml)));
        } catch (SAXException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure, parser setup included, becomes a SAXException here, while
            // Android's own Xml.parse turns an IOException into an AssertionError.
            throw new SAXException(e);
        }
    }
}
