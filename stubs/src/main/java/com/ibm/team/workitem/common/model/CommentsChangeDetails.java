// Stand-in for the work item common model: a comment added to or removed from a work item.
package com.ibm.team.workitem.common.model;

import com.ibm.team.repository.common.IContributor;

import org.eclipse.core.runtime.IAdaptable;

public class CommentsChangeDetails implements IAdaptable {

    private final IComment fComment;
    private final IContributor fCreator;
    private final int fIndex;
    private final boolean fAddition;

    public CommentsChangeDetails(IComment comment, IContributor creator, int index, boolean addition) {
        fComment = comment;
        fCreator = creator;
        fIndex = index;
        fAddition = addition;
    }

    public IComment getComment() {
        return fComment;
    }

    public int getIndex() {
        return fIndex;
    }

    public boolean isAddition() {
        return fAddition;
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        return adapter.isInstance(this) ? adapter.cast(this) : null;
    }
}
