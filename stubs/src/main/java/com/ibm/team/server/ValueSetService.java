// Stand-in for the team server: the value set service (the value set providers of the process configuration, and HTTP ones).
package com.ibm.team.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.IValueSetService;
import com.ibm.team.workitem.common.internal.PropertyUtil;
import com.ibm.team.workitem.common.internal.valueset.rcp.dto.RcpFactory;
import com.ibm.team.workitem.common.internal.valueset.rcp.dto.ValueProviderTestResultDTO;
import com.ibm.team.workitem.common.internal.valueset.rcp.dto.ValueSetDTO;
import com.ibm.team.workitem.common.model.IWorkItem;

public class ValueSetService implements IValueSetService {

    // <valueSetProvider attribute dependsOn?> with <value when?>TEXT</value>: a value with "when" is offered only while
    // the work item's attribute named by dependsOn has that value. A provider with a url is an HTTP filtered provider:
    // ${filter} in the url is replaced by the filter, the values are the texts of the nodes its xpath selects in the answer.
    private static final String PROVIDERS = "com.ibm.team.workitem.configuration.valueSetProviders"; //$NON-NLS-1$

    private final Server fServer;

    public ValueSetService(Server server) {
        fServer = server;
    }

    public ValueSetDTO getValueSet(IWorkItem workItem, IProjectAreaHandle projectArea, String attributeId, String filter) throws TeamRepositoryException {
        DataElement configuration = fServer.getProcessConfiguration(projectArea.getItemId());
        for (DataElement data : configuration != null ? configuration.getChildren() : List.<DataElement> of()) {
            for (DataElement provider : data.getChildren()) {
                if (PROVIDERS.equals(data.getAttribute("id")) && attributeId.equals(provider.getAttribute("attribute"))) { //$NON-NLS-1$ //$NON-NLS-2$
                    try {
                        return valueSet(provider, workItem, filter, new StringBuilder());
                    } catch (Exception e) {
                        throw new TeamRepositoryException(e);
                    }
                }
            }
        }
        throw new TeamRepositoryException("The attribute " + attributeId + " has no value set provider"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    // The configuration is <testConfiguration> holding the provider's element; failures end up in the log.
    public ValueProviderTestResultDTO testHttpFilteredValueSetProvider(IWorkItem workItem, IProjectAreaHandle projectArea, String configurationXML,
            String filter) throws TeamRepositoryException {
        ValueProviderTestResultDTO result = RcpFactory.eINSTANCE.createValueProviderTestResultDTO();
        StringBuilder log = new StringBuilder();
        try {
            DataElement root = new DataElement(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(configurationXML))).getDocumentElement());
            result.setValueSet(valueSet(root.getChildren().get(0), workItem, filter, log));
        } catch (Exception e) {
            log.append("error: ").append(e.getMessage()).append('\n'); //$NON-NLS-1$
            result.setValueSet(new ValueSetDTO());
        }
        result.setLog(log.toString());
        return result;
    }

    private static ValueSetDTO valueSet(DataElement provider, IWorkItem workItem, String filter, StringBuilder log) throws Exception {
        ValueSetDTO result = new ValueSetDTO();
        String url = provider.getAttribute("url"); //$NON-NLS-1$
        if (url == null) {
            Object dependsOn = provider.getAttribute("dependsOn") != null ? PropertyUtil.get(workItem, provider.getAttribute("dependsOn")) : null; //$NON-NLS-1$ //$NON-NLS-2$
            for (DataElement value : provider.getChildren()) {
                String when = value.getAttribute("when"); //$NON-NLS-1$
                String text = value.getCharacterData();
                if ((when == null || when.equals(String.valueOf(dependsOn)))
                        && (filter == null || text.toLowerCase().contains(filter.toLowerCase()))) {
                    result.getValues().add(text);
                }
            }
            return result;
        }
        url = url.replace("${filter}", URLEncoder.encode(filter != null ? filter : "", StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
        log.append("GET ").append(url).append('\n'); //$NON-NLS-1$
        HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        try {
            log.append("HTTP ").append(connection.getResponseCode()).append('\n'); //$NON-NLS-1$
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + " answered HTTP " + connection.getResponseCode()); //$NON-NLS-1$
            }
            try (InputStream in = connection.getInputStream()) {
                NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(provider.getAttribute("xpath"), //$NON-NLS-1$
                        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in), XPathConstants.NODESET);
                for (int i = 0; i < nodes.getLength(); i++) {
                    result.getValues().add(nodes.item(i).getTextContent().trim());
                }
            }
        } finally {
            connection.disconnect();
        }
        log.append(result.getValues().size()).append(" values\n"); //$NON-NLS-1$
        return result;
    }
}
