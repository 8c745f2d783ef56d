// Stand-in for the team server: an element of the server's XML data file (name, attributes, children, text), read-only.
package com.ibm.team.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class DataElement {
    private final String fName;
    private final Map<String, String> fAttributes;
    private final List<DataElement> fChildren;
    private final String fCharacterData;

    DataElement(Element element) {
        fName = element.getTagName();
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        NamedNodeMap map = element.getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
            attributes.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
        }
        fAttributes = Collections.unmodifiableMap(attributes);
        List<DataElement> children = new ArrayList<DataElement>();
        StringBuilder text = new StringBuilder();
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                children.add(new DataElement((Element) n));
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(n.getNodeValue());
            }
        }
        fChildren = Collections.unmodifiableList(children);
        String trimmed = text.toString().trim();
        fCharacterData = trimmed.length() == 0 ? null : trimmed;
    }

    public String getName() {
        return fName;
    }

    public String getAttribute(String name) {
        return fAttributes.get(name);
    }

    public Map<String, String> getAttributes() {
        return fAttributes;
    }

    public List<DataElement> getChildren() {
        return fChildren;
    }

    public String getCharacterData() {
        return fCharacterData;
    }

    @Override
    public String toString() {
        return "<" + fName + " " + fAttributes + ">"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
