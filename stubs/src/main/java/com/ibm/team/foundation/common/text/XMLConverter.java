// Stand-in for the foundation common layer: cleans XML markup of scripts and event handlers.
package com.ibm.team.foundation.common.text;

import java.util.regex.Pattern;

public class XMLConverter {

    private static final Pattern SCRIPT = Pattern.compile("<(script|style)\\b.*?</\\1\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL); //$NON-NLS-1$
    private static final Pattern HANDLER = Pattern.compile("\\s+on[a-zA-Z]+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
    private static final Pattern JAVASCRIPT = Pattern.compile("javascript:", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$

    public static XMLString sanitize(XMLString xml) {
        String text = xml.getXMLText();
        if (text == null) {
            return xml;
        }
        text = SCRIPT.matcher(text).replaceAll(""); //$NON-NLS-1$
        text = HANDLER.matcher(text).replaceAll(""); //$NON-NLS-1$
        text = JAVASCRIPT.matcher(text).replaceAll(""); //$NON-NLS-1$
        return XMLString.createFromXMLText(text);
    }
}
