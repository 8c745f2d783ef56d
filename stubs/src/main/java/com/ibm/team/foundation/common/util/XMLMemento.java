// Stand-in for the foundation common layer: a memento kept as a DOM element and written as XML.
package com.ibm.team.foundation.common.util;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLMemento implements IMemento {

    private final Document fDocument;
    private final Element fElement;

    private XMLMemento(Document document, Element element) {
        fDocument = document;
        fElement = element;
    }

    public static XMLMemento createWriteRoot(String type) {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element element = document.createElement(type);
            document.appendChild(element);
            return new XMLMemento(document, element);
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    public IMemento createChild(String type) {
        Element child = fDocument.createElement(type);
        fElement.appendChild(child);
        return new XMLMemento(fDocument, child);
    }

    public void putString(String key, String value) {
        if (value != null) {
            fElement.setAttribute(key, value);
        }
    }

    public String asXMLString() throws IOException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(fDocument), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            throw new IOException(e);
        }
    }
}
