/*
 * Supplies fresh builders for work item setup artifacts, each built over the shared build context
 * inherited from AbstractSetup. Every id-taking variant creates its builder through the matching
 * no-argument method and hands it to the inherited register together with the id, returning the
 * result. Builders from workItem() also carry a post-save hook that records each saved work item
 * in a set owned by this setup. clean() later deletes exactly that recorded set through the work
 * item client library and then empties it.
 */
package com.ibm.team.workitem.client.internal.setup;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.rtc.common.internal.setup.ISetupStore;
import com.ibm.team.rtc.common.internal.setup.builders.AbstractArtifactBuilder;
import com.ibm.team.rtc.common.internal.setup.builders.AbstractSetup;
import com.ibm.team.rtc.common.internal.setup.builders.IArtifactBuilderContext;
import com.ibm.team.rtc.common.internal.setup.builders.IPostSaveHook;
import com.ibm.team.workitem.client.IWorkItemClient;
import com.ibm.team.workitem.client.internal.setup.builders.ClientWorkItemBuilder;
import com.ibm.team.workitem.common.internal.setup.IWorkItemSetup;
import com.ibm.team.workitem.common.internal.setup.builders.ApprovalBuilder;
import com.ibm.team.workitem.common.internal.setup.builders.ApprovalDescriptorBuilder;
import com.ibm.team.workitem.common.internal.setup.builders.ApprovalsBuilder;
import com.ibm.team.workitem.common.internal.setup.builders.AttachmentBuilder;
import com.ibm.team.workitem.common.internal.setup.builders.AttributeBuilder;
import com.ibm.team.workitem.common.internal.setup.builders.AttributeExpressionBuilder;
import com.ibm.team.workitem.common.internal.setup.builders.CategoryBuilder;
import com.ibm.team.workitem.common.internal.setup.builders.DeliverableBuilder;
import com.ibm.team.workitem.common.internal.setup.builders.EnumerationBuilder;
import com.ibm.team.workitem.common.internal.setup.builders.QueryDescriptorBuilder;
import com.ibm.team.workitem.common.internal.setup.builders.TermBuilder;
import com.ibm.team.workitem.common.internal.setup.builders.WorkItemBuilder;
import com.ibm.team.workitem.common.internal.setup.builders.WorkItemTypeBuilder;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet;
import com.ibm.team.workitem.common.model.IWorkItem;

import java.util.ArrayList;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Implementation of the {@link IWorkItemSetup}
 *
 */
public class WorkItemSetup extends AbstractSetup implements IWorkItemSetup {
	/**
	 * Filled only by the post-save hook attached in workItem() and emptied only by clean(), so it
	 * holds the work items saved through this setup's work item builders since the last successful
	 * clean.
	 */
	private final ItemHandleAwareHashSet<IWorkItem> fWorkItems;
	
	public WorkItemSetup(IArtifactBuilderContext buildContext, ISetupStore store) {
		super(buildContext, store);
		
		fWorkItems = new ItemHandleAwareHashSet<IWorkItem>();
	}

	// ********************* Work Item Builders

	@Override
	public WorkItemBuilder workItem() {
		// The client-side builder is created here so the hook below can be attached to it before
		// it is returned.
		ClientWorkItemBuilder builder = new ClientWorkItemBuilder(fBuildContext);
		// The hook fires once the builder has saved its work item, and records that item so
		// clean() can delete it later.
		builder.addPostSaveHook(new IPostSaveHook<IWorkItem>() {
			@Override
			public void itemSaved(AbstractArtifactBuilder.ArtifactSavedEvent<IWorkItem> saveEvent) {
				fWorkItems.add(saveEvent.fArtifact);
			}
		});
		return builder;
	}

	@Override
	public WorkItemBuilder workItem(String id) {
		// Going through workItem() rather than constructing the builder directly keeps the
		// post-save hook, so items saved through registered builders are also deleted by clean().
		return register(id, workItem());
	}

	@Override
	public EnumerationBuilder enumeration() {
		// Unlike workItem(), these builders get no hook, so the artifacts they save are not
		// removed by clean().
		return new EnumerationBuilder(fBuildContext);
	}

	@Override
	public EnumerationBuilder enumeration(String id) {
		return register(id, enumeration());
	}

	@Override
	public WorkItemTypeBuilder workItemType() {
		return new WorkItemTypeBuilder(fBuildContext);
	}

	@Override
	public WorkItemTypeBuilder workItemType(String typeId) {
		return register(typeId, workItemType());
	}

	@Override
	public CategoryBuilder category() {
		return new CategoryBuilder(fBuildContext);
	}

	@Override
	public DeliverableBuilder deliverable() {
		return new DeliverableBuilder(fBuildContext);
	}

	@Override
	public AttributeBuilder attribute() {
		return new AttributeBuilder(fBuildContext);
	}

	@Override
	public ApprovalsBuilder approvals() {
		return new ApprovalsBuilder(fBuildContext);
	}

	@Override
	public ApprovalDescriptorBuilder approvalDescriptor() {
		return new ApprovalDescriptorBuilder(fBuildContext);
	}

	@Override
	public ApprovalBuilder approval() {
		return new ApprovalBuilder(fBuildContext);
	}

	@Override
	public CategoryBuilder category(String id) {
		// Same pattern as the other id variants: the new builder is registered under the given id
		// before it is returned.
		return register(id, category());
	}

	@Override
	public DeliverableBuilder deliverable(String id) {
		return register(id, deliverable());
	}
	
	@Override
	public AttributeBuilder attribute(String id) {
		return register(id, attribute());
	}
	@Override
	public ApprovalsBuilder approvals(String id) {
		return register(id, approvals());
	}
	@Override
	public ApprovalDescriptorBuilder approvalDescriptor(String id) {
		return register(id, approvalDescriptor());
	}
	@Override
	public ApprovalBuilder approval(String id) {
		return register(id, approval());
	}
	
	@Override
	public QueryDescriptorBuilder queryDescriptor() {
		return new QueryDescriptorBuilder(fBuildContext);
	}
	
	@Override
	public QueryDescriptorBuilder queryDescriptor(String id) {
		return register(id, queryDescriptor());
	}
	
	@Override
	public TermBuilder term() {
		return new TermBuilder(fBuildContext);
	}
	
	@Override
	public AttributeExpressionBuilder attributeExpression() {
		return new AttributeExpressionBuilder(fBuildContext);
	}
	
	@Override
	public AttachmentBuilder attachment() {
		// Returns a new builder on every call; there is no caching, so two calls give two
		// independent builders.
		return new AttachmentBuilder(fBuildContext);
	}
	
	public AttachmentBuilder attachment(String id) {
		// Registers under the id like the overridden variants above, though this overload carries
		// no override annotation.
		return register(id, attachment());
	}
	
	@Override
	public void clean() {
		// The recorded items are copied into a new list for the delete call, and the library is
		// looked up from the build context and cast to the work item client.
		try {
			((IWorkItemClient)fBuildContext.getLibrary(IWorkItemClient.class)).deleteWorkItems(new ArrayList<IWorkItem>(fWorkItems), new NullProgressMonitor());
			// Reached only if the delete did not throw, so after a failed delete the set keeps its
			// items and a later clean() tries them again.
			fWorkItems.clear();
		} catch (TeamRepositoryException e) {
			// clean() declares no checked exceptions, so the repository failure is wrapped in an
			// unchecked exception and still reaches the caller.
			throw new RuntimeException(e);
		}
	}	
}
