// Stand-in for the foundation common layer: a text held as XML markup, with its plain-text form.
package com.ibm.team.foundation.common.text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class XMLString {

    private static final Pattern BREAK = Pattern.compile("<br\\s*/?>", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
    private static final Pattern TAG = Pattern.compile("<[^>]*>"); //$NON-NLS-1$
    private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);"); //$NON-NLS-1$

    private final String fXMLText;

    private XMLString(String xmlText) {
        fXMLText = xmlText;
    }

    public static XMLString createFromXMLText(String xmlText) {
        return new XMLString(xmlText);
    }

    public static XMLString createFromPlainText(String plainText) {
        if (plainText == null) {
            return new XMLString(null);
        }
        StringBuilder b = new StringBuilder(plainText.length());
        for (int i = 0; i < plainText.length(); i++) {
            char c = plainText.charAt(i);
            switch (c) {
            case '<': b.append("&lt;"); break; //$NON-NLS-1$
            case '>': b.append("&gt;"); break; //$NON-NLS-1$
            case '&': b.append("&amp;"); break; //$NON-NLS-1$
            case '"': b.append("&quot;"); break; //$NON-NLS-1$
            case '\n': b.append("<br/>"); break; //$NON-NLS-1$
            default: b.append(c);
            }
        }
        return new XMLString(b.toString());
    }

    public String getXMLText() {
        return fXMLText;
    }

    public String getPlainText() {
        if (fXMLText == null) {
            return null;
        }
        String text = TAG.matcher(BREAK.matcher(fXMLText).replaceAll("\n")).replaceAll(""); //$NON-NLS-1$ //$NON-NLS-2$
        Matcher m = ENTITY.matcher(text);
        StringBuffer b = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(b, Matcher.quoteReplacement(decode(m.group(1), m.group())));
        }
        m.appendTail(b);
        return b.toString();
    }

    private static String decode(String entity, String whole) {
        if (entity.startsWith("#x")) { //$NON-NLS-1$
            return new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
        }
        if (entity.startsWith("#")) { //$NON-NLS-1$
            return new String(Character.toChars(Integer.parseInt(entity.substring(1))));
        }
        switch (entity) {
        case "lt": return "<"; //$NON-NLS-1$ //$NON-NLS-2$
        case "gt": return ">"; //$NON-NLS-1$ //$NON-NLS-2$
        case "amp": return "&"; //$NON-NLS-1$ //$NON-NLS-2$
        case "quot": return "\""; //$NON-NLS-1$ //$NON-NLS-2$
        case "apos": return "'"; //$NON-NLS-1$ //$NON-NLS-2$
        case "nbsp": return "\u00a0"; //$NON-NLS-1$ //$NON-NLS-2$
        default: return whole;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof XMLString)) {
            return false;
        }
        String other = ((XMLString) obj).fXMLText;
        return fXMLText == null ? other == null : fXMLText.equals(other);
    }

    @Override
    public int hashCode() {
        return fXMLText == null ? 0 : fXMLText.hashCode();
    }

    @Override
    public String toString() {
        return fXMLText;
    }
}
