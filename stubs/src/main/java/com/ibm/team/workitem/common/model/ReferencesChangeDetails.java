// Stand-in for the work item common model: the references added to and removed from a work item.
package com.ibm.team.workitem.common.model;

import java.util.Collection;

public class ReferencesChangeDetails extends ListChangeDetails<Object> {

    public ReferencesChangeDetails(Collection<?> added, Collection<?> removed) {
        super(added, removed);
    }
}
