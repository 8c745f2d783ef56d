// Stand-in for the full-text client layer: makes the full-text entry for an item (null when it is not indexed).
package com.ibm.team.fulltext.client;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.repository.common.IItem;

public interface IInformationArtifactFactory {

    IInformationArtifact create(IItem item, boolean isDelete, IProgressMonitor monitor);
}
