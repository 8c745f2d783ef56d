// Stand-in for the work item template layer: reads a template from its XML content (see WorkItemTemplateSerializable).
package com.ibm.team.workitem.common.internal.template.xml;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.template.WorkItemTemplate;
import com.ibm.team.workitem.common.template.IWorkItemTemplate;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class XMLTemplateParser {

    private final IProjectAreaHandle fProjectArea;

    public XMLTemplateParser(IProjectAreaHandle projectArea, IWorkItemCommon workItemCommon) {
        fProjectArea = projectArea;
    }

    public IWorkItemTemplate parseTemplate(String content) throws TeamRepositoryException {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(content))).getDocumentElement();
            return new WorkItemTemplate(root.getAttribute("id"), fProjectArea, content); //$NON-NLS-1$
        } catch (Exception e) {
            throw new TeamRepositoryException(e);
        }
    }
}
