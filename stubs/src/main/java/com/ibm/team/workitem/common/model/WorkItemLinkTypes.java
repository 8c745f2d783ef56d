// Stand-in for the work item common model: the ids of the work item link types and attachment references.
package com.ibm.team.workitem.common.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;

public class WorkItemLinkTypes {

    public static final String RELATED_WORK_ITEM = "com.ibm.team.workitem.linktype.relatedworkitem"; //$NON-NLS-1$
    public static final String PARENT_WORK_ITEM = "com.ibm.team.workitem.linktype.parentworkitem"; //$NON-NLS-1$
    public static final String DUPLICATE_WORK_ITEM = "com.ibm.team.workitem.linktype.duplicateworkitem"; //$NON-NLS-1$
    public static final String BLOCKS_WORK_ITEM = "com.ibm.team.workitem.linktype.blocksworkitem"; //$NON-NLS-1$
    public static final String COPIED_WORK_ITEM = "com.ibm.team.workitem.linktype.copiedworkitem"; //$NON-NLS-1$
    public static final String ATTACHMENT = "com.ibm.team.workitem.linktype.attachment"; //$NON-NLS-1$
    public static final String RELATED_ARTIFACT = "com.ibm.team.workitem.linktype.relatedartifact"; //$NON-NLS-1$
    public static final String IMPLEMENTS_REQUIREMENT = "com.ibm.team.workitem.linktype.implementsRequirement"; //$NON-NLS-1$
    public static final String AFFECTS_REQUIREMENT = "com.ibm.team.workitem.linktype.affectsRequirement"; //$NON-NLS-1$
    public static final String TESTED_BY_TEST_CASE = "com.ibm.team.workitem.linktype.testedByTestCase"; //$NON-NLS-1$

    /** The link types whose targets are versioned artifacts, resolved in a global configuration. */
    public static final List<String> ALL_PLE_LINK_TYPES = Collections.unmodifiableList(Arrays.asList(IMPLEMENTS_REQUIREMENT, AFFECTS_REQUIREMENT,
            TESTED_BY_TEST_CASE));

    /** All link types of work items: what a profile with references loads. */
    public static final List<String> ALL_LINK_TYPES = Collections.unmodifiableList(Arrays.asList(RELATED_WORK_ITEM, PARENT_WORK_ITEM, DUPLICATE_WORK_ITEM,
            BLOCKS_WORK_ITEM, COPIED_WORK_ITEM, ATTACHMENT, RELATED_ARTIFACT, IMPLEMENTS_REQUIREMENT, AFFECTS_REQUIREMENT, TESTED_BY_TEST_CASE));

    private static final int MAX_REFERENCE_COMMENT_LENGTH = 1000;

    private WorkItemLinkTypes() {
    }

    public static int getMaxReferenceCommentLength() {
        return MAX_REFERENCE_COMMENT_LENGTH;
    }

    public static IReference createAttachmentReference(IAttachment attachment) {
        String comment = attachment.getId() + ": " + attachment.getName(); //$NON-NLS-1$
        if (comment.length() > MAX_REFERENCE_COMMENT_LENGTH) {
            comment = comment.substring(0, MAX_REFERENCE_COMMENT_LENGTH - 3) + "..."; //$NON-NLS-1$
        }
        return IReferenceFactory.INSTANCE.createReferenceToItem(attachment.getItemHandle(), comment);
    }
}
