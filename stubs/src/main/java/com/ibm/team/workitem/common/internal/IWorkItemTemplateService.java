// Stand-in for the work item common layer: the server's work item template service.
package com.ibm.team.workitem.common.internal;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IWorkItemTemplateService {

    String createTemplateIdentifier(IProjectAreaHandle projectArea) throws TeamRepositoryException;

    void createTemplate(Object[] templateDescriptor) throws TeamRepositoryException;

    void removeTemplate(String id, IProjectAreaHandle projectArea) throws TeamRepositoryException;

    Object[] getTemplate(String id, IProjectAreaHandle projectArea) throws TeamRepositoryException;

    Object[] getAvailableTemplates3(IProjectAreaHandle projectArea) throws TeamRepositoryException;

    String resolveTemplate(String id, IProjectAreaHandle projectArea) throws TeamRepositoryException;

    int[] instantiateTemplate(String id, Object[] variablesAndParameters, IProjectAreaHandle projectArea) throws TeamRepositoryException;

    void importTemplate2(String content, boolean override, IProjectAreaHandle projectArea) throws TeamRepositoryException;
}
