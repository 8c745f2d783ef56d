// Stand-in for the work item common layer: the server's value set service.
package com.ibm.team.workitem.common.internal;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.valueset.rcp.dto.ValueProviderTestResultDTO;
import com.ibm.team.workitem.common.internal.valueset.rcp.dto.ValueSetDTO;
import com.ibm.team.workitem.common.model.IWorkItem;

public interface IValueSetService {

    ValueSetDTO getValueSet(IWorkItem workItem, IProjectAreaHandle projectArea, String attributeId, String filter) throws TeamRepositoryException;

    ValueProviderTestResultDTO testHttpFilteredValueSetProvider(IWorkItem workItem, IProjectAreaHandle projectArea, String configurationXML,
            String filter) throws TeamRepositoryException;
}
