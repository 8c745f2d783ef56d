package com.ibm.team.workitem.client.internal;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.client.IAuditableClient;
import com.ibm.team.workitem.client.IWorkItemClient;
import com.ibm.team.workitem.client.IWorkItemWorkingCopyManager;
import com.ibm.team.workitem.client.WorkItemWorkingCopy;
import com.ibm.team.workitem.client.internal.util.FileContentTypeUtils;
import com.ibm.team.workitem.common.internal.model.Attachment;
import com.ibm.team.workitem.client.internal.util.InternalContentTypeUtils;
import com.ibm.team.workitem.common.internal.util.PermissionContext;
import com.ibm.team.workitem.common.model.IAttachment;
import com.ibm.team.workitem.common.model.IAttachmentHandle;
import com.ibm.team.workitem.common.model.WorkItemEndPoints;
import com.ibm.team.workitem.common.model.WorkItemLinkTypes;

import java.sql.Timestamp;
import java.util.Date;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.content.IContentDescription;

/**
 * Tracks one attachment reference on a work item working copy, with pending rename, replacement,
 * move and upload state, until a save commits or restores it.
 */
public class ArtifactLink
{
	// The working copy that this artifact link is part of.
	private final WorkItemWorkingCopy fWorkingCopy;
	
	// The reference that is used by the work item for this link.
	private IReference		fReference;
	
	// If this is a uri reference article, then this file store will provide the local content.
	// Otherwise, it is null.
	private IFileStore		fFileStore;
	
	// If this is an item reference and the new file replaces the existing one, then this is the
	// content.
	private IContent		fContent;

	// If the name of this article is changing, this is the name to which it is
	// changing.
	private String			fFutureName;

	// Temporary state used during actual update.
	private IReference 		fTemporaryReference;
	
	// if true, the reference to this link may currently point to another article,
	// but when persisted, it will point to this article. This is either because
	// this is a brand new reference, or because an existing one is being replaced
	// by another attachment.
	private boolean			fReplaced;
	
	// If true, an existing reference is being moved over to a different project area.
	private boolean			fMoved;
	
	// If this is replacing another attachment, than this will point to the reference
	// for the previous attachment. When committed, the attachment that this reference
	// points to will be cleaned up as part of the commit.
	private IReference 		fReplacedReference;
	
	// If this is replacing another attachment, than we need to know the who/when of
	// of original
	private Timestamp fCreationDate;
	private IContributorHandle fCreator;
	

	/**
	 * Set from the repository's shared item cache only when the item is already known there, so it
	 * can be null even for an item reference.
	 */
	IItem fSharedItem;
	
	public ArtifactLink(WorkItemWorkingCopy workingCopy, IReference reference)
	{
		fWorkingCopy = workingCopy;
		
		fReference = reference;
		
		try
		{
		
			if (reference.isURIReference())
			{
				IURIReference uriReference = (IURIReference)reference;
				fFileStore = EFS.getStore(uriReference.getURI());
			}
		}
		catch (CoreException x)
		{
			// A failed store lookup leaves fFileStore null, so needsUpload returns false and
			// getName falls back to the reference comment.
			ModelPlugin.log(Messages.ArtifactLink_EXCEPTION_CREATING_FILE, x);
		}
		
		// Runs after fReference is assigned, because grabSharedItem reads it.
		grabSharedItem();
		
	}
	
	public IReference getReference()
	{
		return fReference;
	}
	
	public IReference getReplacedReference()
	{
		return fReplacedReference;
	}
	
	/**
	 * Gets the ID for this article link, as per what is stored in the title of the
	 * reference. If there is no ID, then it will return null. The ID can contain
	 * any character, except for ':'. The ID is separated from the rest of the title
	 * by the ':' character.
	 */
	public String getId()
	{
		String title = null;
		
		// A replaced link keeps the ID of the attachment it replaces, because the replacing
		// reference carries a new comment without it.
		if (fReplacedReference != null)
			title = fReplacedReference.getComment();
		else
			title = getReference().getComment();
		
		if (title != null)
		{
			int colon = title.indexOf(':');
			if (colon > -1)
				return title.substring(0, colon).trim();
		}
		
		return null;
	}
	
	
	/**
	 * If this is a new reference, then the name must be explicitly provided by the
	 * user. If its a uri reference, then its set to the name of the file. If its
	 * an item reference (i.e. existing attachment) then the name of the reference
	 * needs to be parsed out of the reference comment.
	 */
	public String getName()
	{
		// This is the initial value, in case the user is in the process creating a new article.
		if (fFutureName != null && !"".equals(fFutureName)) //$NON-NLS-1$
			return fFutureName;
		
		// Otherwise is this is a uri reference, then its one of those that has just been 
		// created or is still pending save.
		if (fFileStore != null)
			return fFileStore.getName();
		
		// Otherwise pull it off the reference.
		String title = getReference().getComment();
		// An empty comment shows a placeholder name rather than an empty string.
		if (title == null || title.length() == 0)
			return Messages.ArtifactLink_UNNAMED_ATTACHMENT_ENTRY;
		
		int colon = title.indexOf(':');
		// Only the first colon splits ID and name, so "12: a:b" gives the name "a:b".
		if (colon > -1)
			return title.substring(colon + 1).trim();
		
		return title;
	}
	
	/**
	 * Set the name of the article link, while preserving the ID.
	 */
	public void setName(String name)
	{
		fFutureName = name;
		
		// The reference comment carries the ID and the new name
		String idcom = getId();
		String title = name;
		if (idcom != null && idcom.length() > 0)
			title = idcom + ": " + name; //$NON-NLS-1$
		
		// Cuts to the limit less three and appends "...", so the result is exactly the maximum
		// length; with a limit of 10, "12: abcdefg" becomes "12: abc...".
		if (title.length() > WorkItemLinkTypes.getMaxReferenceCommentLength())
			title = title.substring(0, WorkItemLinkTypes.getMaxReferenceCommentLength() - 3) + "..."; //$NON-NLS-1$
		
		// Replace the reference with one to the same target carrying the new comment.
		IReference reference;
		// References cannot be edited, so a new reference to the same target replaces the old one
		// in the working copy.
		if (fReference.isItemReference())
			reference = IReferenceFactory.INSTANCE.createReferenceToItem(((IItemReference)fReference).getReferencedItem(), title);
		else
			reference = IReferenceFactory.INSTANCE.createReferenceFromURI(((IURIReference)fReference).getURI(), title);
		
		setReference(reference);
	}
	
	
	/**
	 * 
	 * @return True if this link needs to be uploaded.
	 */
	public boolean needsUpload()
	{
		if (fFileStore == null)
			return false;
		
		// A local file with no stored content yet still needs uploading; once upload sets fContent
		// this turns false.
		if (fContent == null)
			return true;
			
		return false;
	}
	
	/**
	 * Returns the length of the local file, or of the stored content if there is
	 * no local file, or -1 if neither is known.
	 */
	public long getContentLength()
	{
		if (fFileStore != null)
			return fFileStore.fetchInfo().getLength();
		
		if (fContent != null)
			return fContent.getRawLength();
		
		return -1;
	}
	
	/**
	 * Returns the mime content type of this article.
	 */
	public String getContentType()
	{
		// Stored content takes precedence over the local file when both are present.
		if (fContent != null)
			return fContent.getContentType();
		
		if (fFileStore != null)
		{
			try
			{
				IContentDescription description = FileContentTypeUtils.getContentDescription(fFileStore);
				return InternalContentTypeUtils.getMIMEType(fFileStore.getName(), description);
			}
			catch (CoreException x)
			{
				// ignore, return null
			}
		}
		
		return null;
	}
	
	/**
	 * Allows this link to replace an existing article on the work item. 
	 * 
	 */
	public void replace(IURIReference reference)
	{
		
		try
		{
			// Use the uri reference to get the new file name.
			fFileStore = EFS.getStore(reference.getURI());
			// Drops content from an earlier upload or restore so the new file is uploaded again.
			fContent = null;

			// Clear out the old reference
			fReplaced = true;
			fFutureName = fFileStore.getName();
			// Only the first replacement records the original reference, so repeated replacements
			// still clean up the attachment that was there at the start.
			if (fReplacedReference == null)
				fReplacedReference = fReference;

			// The replacing file is credited to the logged in user at the current time, and
			// createUpdatedAttachment writes these onto the attachment.
			fCreator = fWorkingCopy.getTeamRepository().loggedInContributor();
			fCreationDate = new Timestamp(new Date().getTime());
			
			setReference(reference);
		}
		catch (CoreException e)
		{
			ModelPlugin.log(Messages.ArtifactLink_EXCEPTION_CREATING_FILE, e);
		}
	}
	
	/**
	 * Allows restoring the article back to the state it was in
	 */
	public void restore(IAttachment oldState)
	{
		fContent = ((IAttachment)(oldState.getWorkingCopy())).getContent();
		fFutureName = oldState.getName();
		// The restored content takes the place of any local file.
		fFileStore = null;

		// Clear out the old reference
		fReplaced = true;
		if (fReplacedReference == null)
			fReplacedReference = fReference;

		fCreator = oldState.getCreator();
		fCreationDate = oldState.getCreationDate();
		
		// The comment is rebuilt in the "id: name" form that getId and getName parse.
		setReference(IReferenceFactory.INSTANCE.createReferenceToItem(oldState, oldState.getId() + ": " + fFutureName)); //$NON-NLS-1$
	}

	
	/**
	 * Performs the upload.
	 */
	public void upload(IProgressMonitor progress) throws TeamRepositoryException
	{
		if (fFileStore == null)
			return;
		
		// Content already present means this file was uploaded before, so a second call does
		// nothing.
		if (fContent != null)
			return;
		
		try
		{
			IContentDescription description = FileContentTypeUtils.getContentDescription(fFileStore);
			String contentType = InternalContentTypeUtils.getMIMEType(fFileStore.getName(), description);
			String encoding = InternalContentTypeUtils.getCharSet(description, contentType);
			
			fContent = fWorkingCopy.getTeamRepository()
				.contentManager()
				.storeContent(	contentType,
								encoding,
								fFileStore.openInputStream(EFS.NONE, progress),
								null,
								progress);
		}
		catch (CoreException x)
		{
			// Wrapped so callers deal with a single repository exception type.
			throw new TeamRepositoryException(x);
		}
	}

	public void setMoved()
	{
		fMoved = true;
	}
	
	/**
	 * 
	 * @return True if this link needs to be updated.
	 */
	public boolean needsUpdate()
	{
		// A URI reference always needs an update, since it has to be turned into an attachment
		// reference before the save.
		if (fFutureName != null && !fFutureName.equals("") || 			//$NON-NLS-1$
			getReference().isURIReference() ||
			fReplaced ||
			fMoved)
			return true;
		
		return false;
	}
	
	public IAttachment createUpdatedAttachment(IProgressMonitor monitor) throws TeamRepositoryException
	{
		IAttachment attachment = null;
		
		// A replacement with new content reuses the replaced attachment and swaps its content,
		// keeping the attachment item itself.
		if (fContent != null && fReplaced)
		{
			attachment = getAttachmentOfReference((IItemReference)fReplacedReference, monitor);
			
			if (attachment != null)
			{
				attachment = (IAttachment)attachment.getWorkingCopy();
				attachment.setContent(fContent);

				if (fCreator !=null)
					((Attachment)attachment).setCreator(fCreator);
				
				if (fCreationDate !=null)
					((Attachment)attachment).setCreationDate(fCreationDate);
					
				
			}
		}
		
		if (attachment == null && getReference().isItemReference())
		{
			attachment = getAttachmentOfReference((IItemReference)getReference(), monitor);
		}
		
		if (attachment != null)
		{					
			// This is an existing one, so just update it
			attachment = (IAttachment)attachment.getWorkingCopy();
			if (fFutureName != null)
			{
				// The description follows a rename only when it still equals the old name or the
				// link was replaced, so a description the user edited survives a plain rename.
				if (attachment.getDescription() != null && attachment.getDescription().equals(attachment.getName()) || fReplaced)
				    attachment.setDescription(fFutureName);
				attachment.setName(fFutureName);
			}
			if (fMoved) {
				((Attachment) attachment).setProjectArea(this.fWorkingCopy.getWorkItem().getProjectArea());
				PermissionContext.setDefault(attachment);
				
			}
			// always set the project area
			attachment.patchProjectArea(this.fWorkingCopy.getWorkItem().getProjectArea());
		}
		else
		{
			IWorkItemClient workItemClient = (IWorkItemClient) fWorkingCopy.getTeamRepository().getClientLibrary(IWorkItemClient.class);
			// With no pending name, a new attachment takes the local file name; fFileStore must be
			// set here or this line throws NullPointerException.
			String name = (fFutureName != null && !"".equals(fFutureName)) ? fFutureName : fFileStore.getName();
			
			attachment = workItemClient.createAttachment(fWorkingCopy.getWorkItem().getProjectArea(), monitor);
			attachment.setName(name);
			attachment.setDescription(name);
			// A new attachment requires uploaded content, so upload must run before this method.
			Assert.isNotNull(fContent);
			attachment.setContent(fContent);
		}
		
		// Save the final reference
		fTemporaryReference = fReference;
		setReference(WorkItemLinkTypes.createAttachmentReference(attachment));
		
		return attachment;
	}

	/**
	 * Sets this reference to be in a clean state.
	 */
	public void updateSuccessful()
	{
		fFileStore = null;
		fContent = null;
		fFutureName = null;
		fTemporaryReference = null;
		fReplacedReference = null;
		fReplaced = false;
		fMoved = false;
		fCreator = null;
		fCreationDate = null;
		grabSharedItem();
	}
	
	
	/**
	 * Reinstates a fresh copy of the reference held before createUpdatedAttachment, and does
	 * nothing if that method has not run since the last successful update.
	 */
	public void updateFinished()
	{
		if (fTemporaryReference != null)
		{
			// Put back a copy of the reference that was in place before the update.
			IReference reference;
			if (fTemporaryReference.isItemReference())
				reference = IReferenceFactory.INSTANCE.createReferenceToItem(((IItemReference)fTemporaryReference).getReferencedItem(), fTemporaryReference.getComment());
			else
				reference = IReferenceFactory.INSTANCE.createReferenceFromURI(((IURIReference)fTemporaryReference).getURI(), fTemporaryReference.getComment());
			
			setReference(reference);
			fTemporaryReference = null;
		}
	}
	
	/**
	 * Removes the old reference and adds the new one inside one compound change, so the work item
	 * records a single edit; fReference changes only if both steps succeed.
	 */
	private void setReference(IReference newReference)
	{
		IWorkItemClient workItemClient = (IWorkItemClient) fWorkingCopy.getTeamRepository().getClientLibrary(IWorkItemClient.class);
		IWorkItemWorkingCopyManager workItemWorkingCopyManager = workItemClient .getWorkItemWorkingCopyManager();
		try
		{
			workItemWorkingCopyManager.beginCompoundWorkItemChange(fWorkingCopy.getWorkItem());
			
			fWorkingCopy.getReferences().remove(fReference);
			fWorkingCopy.getReferences().add(WorkItemEndPoints.ATTACHMENT, newReference);
	
			fReference = newReference; 
		}
		finally
		{
			workItemWorkingCopyManager.endCompoundWorkItemChange(fWorkingCopy.getWorkItem());
		}
	}
	
	private IAttachment getAttachmentOfReference(IItemReference reference, IProgressMonitor monitor) throws TeamRepositoryException
	{
		// Only attachment handles are resolved; a reference to any other item type gives null,
		// which createUpdatedAttachment treats as a new attachment.
		if (! (reference.getReferencedItem() instanceof  IAttachmentHandle))
			return null;
		
		IAuditableClient auditableClient = (IAuditableClient)fWorkingCopy.getTeamRepository().getClientLibrary(IAuditableClient.class);
		IAttachment attachment = auditableClient.resolveAuditable(
				(IAttachmentHandle)reference.getReferencedItem(),
				IAttachment.DEFAULT_PROFILE, monitor);
		
		return attachment;
	}

	
	/**
	 * Two article links are only equals if they are associated with the exact same reference
	 */
	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		
		if (! (obj instanceof ArtifactLink))
			return false;
		
		// Equality and hash depend on fReference, which setName, replace and restore change, so a
		// link stored in a hashed collection can no longer be found after those calls.
		return getReference().equals(((ArtifactLink)obj).getReference());
		
	}
	
	public int hashCode()
	{
		return getReference().hashCode();
	}
	
	private void grabSharedItem()
	{
		IReference ref = fReference;
		if (ref != null && ref.isItemReference())
		{
			if (((IItemReference)ref).getReferencedItem() != null)
			{
				ITeamRepository repo = fWorkingCopy.getTeamRepository();
				fSharedItem = repo.itemManager().getSharedItemIfKnown(((IItemReference)ref).getReferencedItem());
			}
		}
	}

	public boolean isReplaced()
	{
		return fReplaced;
	}

	public Timestamp getCreationDate()
	{
		// The creator and date are reported only for a replaced link; otherwise this returns null.
		return fReplaced? fCreationDate : null;
	}
	
	public IContributorHandle getCreator()
	{
		return fReplaced? fCreator : null;
	}
}
