/*
 * Builds full-text search artifacts for three kinds of repository item: query descriptors, work
 * items and attachments. create checks the item's type and the matching shouldIndex rule, then
 * passes it to the builder for that type; any other item, or one that fails its rule, yields null.
 * Each builder turns the item's repository location into a URI reference tagged with a type
 * string. It then gives the artifact a title and text and sets its context and, when known, its
 * owning project area. Names of related items are read only from the item manager's shared cache,
 * so items not already cached there add nothing.
 */
package com.ibm.team.workitem.client.internal;

import com.ibm.team.foundation.common.URIReference;
import com.ibm.team.fulltext.client.IInformationArtifactFactory;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.fulltext.common.model.InformationArtifactAdapter;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.internal.model.WorkItem;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.ICategory;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.IDeliverable;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.query.IQueryDescriptor;

import java.io.StringReader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public class WorkItemInformationArtifactFactory implements IInformationArtifactFactory {

	/**
	 * Each type string joins the item type's namespace URI and name with a dot and is stored as
	 * the reference's type, so every artifact records which kind of item it came from.
	 */
	private static final String WORKITEM_TYPE = IWorkItem.ITEM_TYPE.getNamespaceURI() + "." + IWorkItem.ITEM_TYPE.getName(); //$NON-NLS-1$
	private static final String ATTACHMENT_TYPE = IAttachment.ITEM_TYPE.getNamespaceURI() + "." + IAttachment.ITEM_TYPE.getName(); //$NON-NLS-1$
	private static final String QUERY_TYPE = IQueryDescriptor.ITEM_TYPE.getNamespaceURI() + "." + IQueryDescriptor.ITEM_TYPE.getName(); //$NON-NLS-1$
	
	/**
	 * The isDelete flag and the monitor are not read, so the same artifact is built whether or not
	 * the item is being deleted.
	 */
	public IInformationArtifact create(IItem item, boolean isDelete, IProgressMonitor monitor) {
		if (item instanceof IQueryDescriptor && shouldIndex( (IQueryDescriptor) item))
			return handleQuery( (IQueryDescriptor) item);
		else if (item instanceof IWorkItem && shouldIndex( (IWorkItem) item))
			return handleWorkItem( (IWorkItem) item );
		else if (item instanceof IAttachment && shouldIndex( (IAttachment)item))
			return handleAttachment( (IAttachment) item );
		return null;
	}
	
	private IInformationArtifact handleQuery(IQueryDescriptor query) {
		Location location = Location.itemLocation(query, ((ITeamRepository)query.getOrigin()).getRepositoryURI());
		String name=query.getName();
		// The title defaults to the bare query name. It is rebuilt through the message pattern
		// with the project area's name only when that property is set, the origin is a team
		// repository, and the cached project area has its name loaded.
		if(query.isPropertySet(IQueryDescriptor.PROJECTAREA_PROPERTY) &&
		   query.getProjectArea() != null && query.getOrigin() instanceof ITeamRepository){
		    ITeamRepository repository=(ITeamRepository)query.getOrigin();
		    IItem projectArea = repository.itemManager().getSharedItemIfKnown(query.getProjectArea());
		    if(projectArea instanceof IProjectArea && projectArea.isPropertySet("name")){ //$NON-NLS-1$
				name=NLS.bind(Messages.WorkItemInformationArtifactFactory_NAME_PROJECTAREA,                    	       
						   query.getName(),new Object[]{((IProjectArea)projectArea).getName()});
		    }
		}
		// The reference uses the title as its label and the item's absolute URI as its target.
		URIReference reference = new URIReference(name, "", WorkItemInformationArtifactFactory.QUERY_TYPE, location.toAbsoluteUri()); //$NON-NLS-1$
		InformationArtifactAdapter artifact =  null;
		// Without a set, non-null description the artifact gets a title but no body text.
		if (query.isPropertySet(IQueryDescriptor.DESCRIPTION_PROPERTY) && query.getDescription() != null) {
			artifact = new InformationArtifactAdapter(reference, name, new StringReader(query.getDescription()));
		} else {
			artifact = new InformationArtifactAdapter(reference, name);
		}
		artifact.setContext(query.getContextId());
		// The owner is the project area's item id, set only when that property is loaded and not
		// null.
		if (query.isPropertySet(IQueryDescriptor.PROJECTAREA_PROPERTY) && query.getProjectArea() != null) {
			artifact.setOwner(query.getProjectArea().getItemId());			
		}
		return artifact;
	}
	
	/**
	 * Queries whose name is unset, null or empty are not indexed.
	 */
	private boolean shouldIndex(IQueryDescriptor query) {
		if (query.isPropertySet(IQueryDescriptor.NAME_PROPERTY) && query.getName() != null && query.getName().length() > 0)
			return true;
		return false;
	}
	
	
	/*
	 * Work items
	 */
	private IInformationArtifact handleWorkItem(IWorkItem workitem) {
		ITeamRepository teamRepository = (ITeamRepository)workitem.getOrigin();
		Location location = Location.itemLocation(workitem, teamRepository.getRepositoryURI());
		// The title is built from the numeric id and the plain-text summary through a message
		// pattern; shouldIndex has already ensured the summary is not null.
		String summary=NLS.bind(Messages.WorkItemInformationArtifactFactory_ID_SUMMARY,                    	       
				                workitem.getId(),new Object[]{workitem.getHTMLSummary().getPlainText()});
		URIReference reference = new URIReference(summary, "", WorkItemInformationArtifactFactory.WORKITEM_TYPE, location.toAbsoluteUri()); //$NON-NLS-1$
		// content holds the description and comments, tags holds one tag per line, and meta holds
		// the names of related items one per line.
		StringBuilder content = new StringBuilder();
		StringBuilder tags = new StringBuilder();
		StringBuilder meta = new StringBuilder();
		
		//add the description
		if (workitem.getHTMLDescription() != null) {
			content.append(workitem.getHTMLDescription().getPlainText());
		}
		//add the comments
		if (workitem.getComments() != null) {
			IComment[] comments = workitem.getComments().getContents();
			// A newline separates the description from the first comment and follows each comment,
			// so description "D" with comments "a" and "b" gives "D\na\nb\n".
			content.append("\n"); //$NON-NLS-1$
			for (int i=0;i<comments.length;i++) {
				content.append(comments[i].getHTMLContent().getPlainText());
				content.append("\n"); //$NON-NLS-1$
			}			
		}
		
		//add the tags
		if (workitem.getTags2() != null) {
			List<String> tags2 = workitem.getTags2();
			for (String t : tags2) {
				tags.append(t).append("\n"); //$NON-NLS-1$
			}
		}
		
		// A set lists a name only once when it fills several roles, such as a contributor who is
		// both creator and owner. HashSet keeps no fixed order, so the order of the meta lines may
		// vary.
		Set<String> metaValues = new HashSet<String>();
		//add the number
		metaValues.add( "" + workitem.getId() ); //$NON-NLS-1$
		
		//add the associated contributors
		if (workitem.getCreator() != null) {
			IItem creator = teamRepository.itemManager().getSharedItemIfKnown(workitem.getCreator());
			if (creator instanceof IContributor && creator.isPropertySet(IContributor.NAME_PROPERTY))
				metaValues.add( ((IContributor)creator).getName() );
		}
		if (workitem.getResolver() != null) {
			IItem resolver = teamRepository.itemManager().getSharedItemIfKnown(workitem.getResolver());
			if (resolver instanceof IContributor && resolver.isPropertySet(IContributor.NAME_PROPERTY))
				metaValues.add( ((IContributor)resolver).getName() );			
		}
		if (workitem.getModifiedBy() != null) {
			IItem modifier = teamRepository.itemManager().getSharedItemIfKnown(workitem.getModifiedBy());
			if (modifier instanceof IContributor && modifier.isPropertySet(IContributor.NAME_PROPERTY))
				metaValues.add( ((IContributor)modifier).getName() );			
		}
		if (workitem.getOwner() != null) {
			IItem owner = teamRepository.itemManager().getSharedItemIfKnown(workitem.getOwner());
			if (owner instanceof IContributor && owner.isPropertySet(IContributor.NAME_PROPERTY))
				metaValues.add( ((IContributor)owner).getName() );						
		}
		if (workitem.getCategory() != null) {
			IItem category = teamRepository.itemManager().getSharedItemIfKnown(workitem.getCategory());
			if (category instanceof ICategory && category.isPropertySet(ICategory.NAME_PROPERTY))
				metaValues.add( ((ICategory)category).getName() );						
		}
		if (workitem.getTarget() != null) {
			IItem plannedFor = teamRepository.itemManager().getSharedItemIfKnown(workitem.getTarget());
			// A planned-for iteration contributes both its name and its id, each only when that
			// property is loaded.
			if (plannedFor instanceof IIteration) {
				if (plannedFor.isPropertySet("name")) //$NON-NLS-1$
					metaValues.add( ((IIteration)plannedFor).getName() );					
				if (plannedFor.isPropertySet("id")) //$NON-NLS-1$
					metaValues.add( ((IIteration)plannedFor).getId() );					
			}
		}
		// Found-in is read through the WorkItem implementation class, so the cast fails with a
		// ClassCastException for any other IWorkItem implementation.
		if (((WorkItem)workitem).getFoundIn() != null) {
			IItem foundIn = teamRepository.itemManager().getSharedItemIfKnown(((WorkItem)workitem).getFoundIn());
			if (foundIn instanceof IDeliverable && foundIn.isPropertySet(IDeliverable.NAME_PROPERTY))
				metaValues.add( ((IDeliverable)foundIn).getName() );						
		}
		
		if (workitem.getProjectArea() != null) {
			IItem projectArea = teamRepository.itemManager().getSharedItemIfKnown(workitem.getProjectArea());
			if (projectArea instanceof IProjectArea && projectArea.isPropertySet("name")) //$NON-NLS-1$
				metaValues.add(((IProjectArea)projectArea).getName());
		}
		
		for (String metaValue : metaValues) {
			// Null or empty names that reached the set are dropped here.
			if (metaValue != null && metaValue.length() > 0) {
				meta.append(metaValue).append("\n"); //$NON-NLS-1$
			}			
		}
		
		InformationArtifactAdapter artifact = new InformationArtifactAdapter(reference,
				summary, new StringReader(
						content.toString()), tags.toString(), meta.toString());
		artifact.setContext(workitem.getContextId());
		if (workitem.getProjectArea() != null)
			artifact.setOwner(workitem.getProjectArea().getItemId());

		return artifact;
	}
	
	/**
	 * Only complete work items with a non-null summary are indexed.
	 */
	private boolean shouldIndex(IWorkItem item) {
		if (item.isComplete() && item.getHTMLSummary() != null)
			return true;
		return false;
	}

	/*
	 * Handles an attachment
	 */
	private IInformationArtifact handleAttachment(IAttachment attachment){
		// Built like a query artifact, but titled only by the attachment name with no project-area
		// suffix; the description becomes the body text when it is set and not null.
		Location location = Location.itemLocation(attachment,
				((ITeamRepository) attachment.getOrigin()).getRepositoryURI());
		URIReference reference = new URIReference(attachment.getName(), "",
				WorkItemInformationArtifactFactory.ATTACHMENT_TYPE, location
						.toAbsoluteUri());
		InformationArtifactAdapter artifact = null;
		if (attachment.isPropertySet(IAttachment.DESCRIPTION_PROPERTY)
				&& attachment.getDescription() != null) {
			artifact = new InformationArtifactAdapter(reference, attachment
					.getName(), new StringReader(attachment.getDescription()));
		} else {
			artifact = new InformationArtifactAdapter(reference, attachment
					.getName());
		}
		artifact.setContext(attachment.getContextId());
		if (attachment.isPropertySet(IAttachment.PROJECT_AREA_PROPERTY)
				&& attachment.getProjectArea() != null) {
			artifact.setOwner(attachment.getProjectArea().getItemId());
		}
		return artifact;
	}
	
	/**
	 * As with queries, an attachment whose name is unset, null or empty is not indexed.
	 */
	private boolean shouldIndex(IAttachment attachment){
		if(attachment.isPropertySet(IAttachment.NAME_PROPERTY) &&
				attachment.getName()!=null &&
				attachment.getName().length()>0){
			return true;
		}
		return false;
	}
	

}
