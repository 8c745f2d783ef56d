// Stand-in for the links service on the server: the stored links touching the given references.
package com.ibm.team.links.common.service;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface ILinkService {

    // the links of the given types (all types when linkTypeIds is null) whose source or target
    // refers to the same item (by item id) or the same URI as one of the references
    ILink[] findLinks(String[] linkTypeIds, IReference[] references) throws TeamRepositoryException;
}
