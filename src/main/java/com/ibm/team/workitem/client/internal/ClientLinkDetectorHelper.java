/*
 * Collects, per repository and per project area, work item type names and aliases together with
 * localized words for attachment and comment, which text link detectors read through the getters.
 * One background TypeUpdater job, created and scheduled when the class is loaded, drains a queue
 * of repositories. For each logged-in repository it asks the connection state manager for the
 * connected project areas, queries their types and fills concurrent maps. It then invalidates the
 * detector patterns and notifies the registered detectors. Project area change events, connection
 * events and setConnectionStateManager enqueue repositories and reschedule the job. Getters fall
 * back to locally cached data for areas the job has not covered, and a null project area gives the
 * union over all repositories.
 */
package com.ibm.team.workitem.client.internal;

import com.ibm.team.foundation.client.util.FoundationJob;
import com.ibm.team.foundation.common.TextLinkDetector;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.client.ISharedItemChangeEvent;
import com.ibm.team.repository.client.ISharedItemChangeListener;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.client.IAuditableClient;
import com.ibm.team.workitem.client.IWorkItemClient;
import com.ibm.team.workitem.client.internal.util.ClientUtils;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.internal.linkdetection.AttachmentLinkDetector;
import com.ibm.team.workitem.common.internal.linkdetection.WorkItemTextLinkDetector;
import com.ibm.team.workitem.common.internal.model.WorkItemCommonPlugin;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.model.IWorkItemType;
import com.ibm.team.workitem.common.model.ItemProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ClientLinkDetectorHelper implements WorkItemTextLinkDetector.ILinkDetectorHelper {

	/**
	 * Key handed to the link detection Messages to get the localized comment word for a project
	 * area.
	 */
	private static final String WORK_ITEM_TEXT_LINK_DETECTOR_COMMENT = "WorkItemTextLinkDetector.COMMENT";
	private static final String ATTACHMENT_LINK_DETECTOR_ATTACHMENT = "AttachmentLinkDetector.ATTACHMENT";
	/**
	 * Singleton created lazily by getInstance; the private constructor leaves all state to the
	 * static fields.
	 */
	private static ClientLinkDetectorHelper fgInstance;

	/**
	 * These maps are written by the TypeUpdater job and read by the getters, so they are
	 * concurrent maps.
	 */
	private final static Map<ITeamRepository, List<String>> fgRepositoryToTypes = new ConcurrentHashMap<ITeamRepository, List<String>>();
	/**
	 * Per repository, the set of localized attachment words over its connected project areas; the
	 * null-area getter unions these sets.
	 */
	private final static Map<ITeamRepository, Set<String>> fgRepositoryToAttachments = new ConcurrentHashMap<ITeamRepository, Set<String>>();
	private final static Map<ITeamRepository, Set<String>> fgRepositoryToComments = new ConcurrentHashMap<ITeamRepository, Set<String>>();
	/**
	 * Keyed by project area item id; holds only lists the job built, so isManaged uses presence of
	 * a key here.
	 */
	private final static Map<UUID, List<String>> fgProjectAreaToTypes = new ConcurrentHashMap<UUID, List<String>>();
	/**
	 * One localized attachment word per project area, written by the job and read by
	 * getAllAttachmentNames.
	 */
	private final static Map<UUID, String> fgProjectAreaToAttachment = new ConcurrentHashMap<UUID, String>();
	private final static Map<UUID, String> fgProjectAreaToComment = new ConcurrentHashMap<UUID, String>();
	/**
	 * Built in the static initializer, and its constructor schedules it at once, so the first run
	 * can happen before any manager is set.
	 */
	private static TypeUpdater fgTypeUpdater = new TypeUpdater(Messages.ClientLinkDetectorHelper_UPDATE_WORK_ITEM_TYPES); 
	/**
	 * Used by getManager while no manager is set; its empty lists make the job store empty entries
	 * for every logged-in repository.
	 */
	private FallBackConnectionStateManager fgFallBackConnectionStateManager = new FallBackConnectionStateManager();
	/**
	 * Set through setConnectionStateManager; until then getManager returns the fallback.
	 */
	private IConnectionStateManager fgConnectionStateManager;

	/**
	 * Supplies the project areas the job should read for a repository; the job uses the monitor
	 * variant.
	 */
	public interface IConnectionStateManager {
		List<? extends IProjectAreaHandle> getConnectedProjectAreas(ITeamRepository repo);
		List<? extends IProjectAreaHandle> getConnectedProjectAreas(ITeamRepository repo, IProgressMonitor monitor);
		String getProjectAreaName(IProjectAreaHandle handle);
	}
	
	private static class FallBackConnectionStateManager implements IConnectionStateManager {

		public List<? extends IProjectAreaHandle> getConnectedProjectAreas(ITeamRepository repo) {
			return Collections.emptyList();
		}

		public List<? extends IProjectAreaHandle> getConnectedProjectAreas(ITeamRepository repo, IProgressMonitor monitor) {
			return Collections.emptyList();
		}

		public String getProjectAreaName(IProjectAreaHandle handle) {
			return ""; //$NON-NLS-1$
		}
		
	}
	
	/**
	 * Collects the distinct repositories behind project area events in one batch, so several
	 * changed areas in one repository enqueue it once; events for other shared items are ignored.
	 */
	private static class ProjectAreaListener implements ISharedItemChangeListener {

		public void itemsChanged(@SuppressWarnings("rawtypes") List events) {
			Set<ITeamRepository> affectedRepositories = new HashSet<ITeamRepository>();
			for (Object object : events) {
				ISharedItemChangeEvent  shEvent = (ISharedItemChangeEvent) object;
				if (shEvent.getSharedItem() instanceof IProjectArea) {
					IProjectArea item = (IProjectArea) shEvent.getSharedItem();
					ITeamRepository repo = (ITeamRepository) item.getOrigin();
					affectedRepositories.add(repo);
				}
			}
			for (ITeamRepository repo : affectedRepositories) {
				fgTypeUpdater.updateTypes(repo);
			}
		}
	}
	
	private static class TypeUpdater extends FoundationJob {

		/**
		 * Work queue guarded by synchronizing on the list itself; duplicates are allowed, so a
		 * repository enqueued twice is processed twice.
		 */
		private final List<ITeamRepository> fRepositoriesToProcess = new ArrayList<ITeamRepository>();
		/**
		 * Copy-on-write, so detectors added or removed from other threads do not disturb the loop
		 * that notifies them at the end of a run.
		 */
		private final List<TextLinkDetector> fDetectors = new CopyOnWriteArrayList<TextLinkDetector>();
		private final ProjectAreaListener fProjectListener = new ProjectAreaListener();

		/**
		 * Read and set only inside synchronized(this) in runProtected.
		 */
		private boolean initialized = false;

		private TypeUpdater(String name) {
			super(name);
			setSystem(true);
			schedule();
		}

		/**
		 * Attaches the project area listener to every repository known at the first run and
		 * enqueues all of them.
		 */
		private void init() {
			for (ITeamRepository repo : TeamPlatform.getTeamRepositoryService().getTeamRepositories()) {
				repo.itemManager().addItemChangeListener(IProjectArea.ITEM_TYPE, fProjectListener);
			}
			synchronized (fRepositoriesToProcess) {
				fRepositoriesToProcess.addAll(Arrays.asList(TeamPlatform.getTeamRepositoryService()
						.getTeamRepositories()));				
			}
		}

		/**
		 * Attaches the listener only when fgRepositoryToTypes has no entry for the repository, as
		 * for one not yet processed, one whose listener was removed because it was logged out, or
		 * one whose last processing threw.
		 */
		private void updateListener(ITeamRepository repository) {
			if (!fgRepositoryToTypes.containsKey(repository)) {
				repository.itemManager().addItemChangeListener(IProjectArea.ITEM_TYPE, fProjectListener);
			}
		}

		private void addDetector(TextLinkDetector linkDetector) {
			fDetectors.add(linkDetector);
		}

		private void removeDetector(TextLinkDetector linkDetector) {
			fDetectors.remove(linkDetector);
		}

		/**
		 * Enqueues and reschedules; a repository added while the job runs may also be taken by the
		 * current loop, because getRepository is called again after each one.
		 */
		private void updateTypes(ITeamRepository teamRepository) {
			synchronized (fRepositoriesToProcess) {
				fRepositoriesToProcess.add(teamRepository);
			}
			this.schedule();
		}

		/**
		 * Removes and returns the head of the queue, first in first out; null when empty, which
		 * ends the loop in runProtected.
		 */
		private ITeamRepository getRepository() {
			ITeamRepository repository = null;
			synchronized(fRepositoriesToProcess) {
				if (fRepositoriesToProcess.size() > 0) {
					repository = fRepositoriesToProcess.get(0);			
					fRepositoriesToProcess.remove(0);
				}				
			}
			return repository;
		}

		/**
		 * Clears the type maps and requeues every repository; the attachment and comment maps are
		 * replaced only as each repository is processed again.
		 */
		private void initializeAllRepositories() {
			fgRepositoryToTypes.clear();
			fgProjectAreaToTypes.clear();
			synchronized (fRepositoriesToProcess) {
				fRepositoriesToProcess.clear();
				fRepositoriesToProcess.addAll(Arrays.asList(TeamPlatform.getTeamRepositoryService().getTeamRepositories()));
			}
			schedule();
		}

		@Override
		protected IStatus runProtected(IProgressMonitor monitor) throws Exception {
			// Initialization runs once, on the first run, not in the constructor, and the lock
			// keeps two runs from doing it twice.
			synchronized(this) {
				if (!initialized) {
					init();
					initialized = true;
				}
			}
			// Keeps taking repositories until the queue is empty, including ones enqueued during
			// this run.
			for (ITeamRepository repository = getRepository(); repository != null; repository = getRepository()) {
				// Dropped first, so null-area queries leave this repository out until its data is
				// rebuilt, and stay that way if processing throws.
				fgRepositoryToTypes.remove(repository);
				fgRepositoryToAttachments.remove(repository);
				fgRepositoryToComments.remove(repository);
				
				// A logged-out repository loses its listener and keeps no repository entries;
				// connectionEventOccurred can attach the listener again later.
				if (repository.loggedIn()) {
					try {
						List<String> typeNames = new ArrayList<String>(); 
						Set<String> attachments = new HashSet<String>();
						Set<String> comments = new HashSet<String>();
						
						IWorkItemClient workItemClient = (IWorkItemClient) repository.getClientLibrary(IWorkItemClient.class);
						// getManager is reached through the instance, which a run during class
						// initialization may be the first to ask for.
						List<? extends IProjectAreaHandle> connectedProjectAreas =  getInstance().getManager().getConnectedProjectAreas(repository, monitor);
						// Per area, the attachment and comment entries are removed before the
						// types are queried, so until this area finishes, its getters use the
						// localized fallback.
						for (IProjectAreaHandle projectArea : connectedProjectAreas) {
							UUID projectAreaUUID = projectArea.getItemId();
							// A new list is filled and then put in place, so readers holding the
							// old one never see it cleared or half filled.
							List<String> list = new ArrayList<String>();
							fgProjectAreaToComment.remove(projectAreaUUID);
							fgProjectAreaToAttachment.remove(projectAreaUUID);
							
							List<IWorkItemType> workItemTypes = workItemClient.findWorkItemTypes(projectArea, monitor);
							for (IWorkItemType workItemType : workItemTypes) {
								List<String> aliases = workItemType.getAliases();
								// Each type adds its display name and then its aliases; a type
								// "Defect" with alias "Bug" adds "Defect" then "Bug". The
								// repository list keeps repeats across areas.
								typeNames.add(workItemType.getDisplayName());
								list.add(workItemType.getDisplayName());
								for (String alias : aliases) {
									typeNames.add(alias);
									list.add(alias);
								}						
							}
							fgProjectAreaToTypes.put(projectAreaUUID, list);
							
							LocalizationContext projectAreaContext = LocalizationContext.createProjectAreaContext(workItemClient.getAuditableCommon(), projectArea, monitor);
							
							String attachment = getLocalizedName(projectAreaContext, ATTACHMENT_LINK_DETECTOR_ATTACHMENT);
							attachments.add(attachment);
							String comment = getLocalizedName(projectAreaContext, WORK_ITEM_TEXT_LINK_DETECTOR_COMMENT);
							comments.add(comment);
							fgProjectAreaToComment.put(projectAreaUUID, comment);
							fgProjectAreaToAttachment.put(projectAreaUUID, attachment);
						}
						// Repository entries are stored only when every connected area was
						// processed without a TeamRepositoryException.
						fgRepositoryToTypes.put(repository, typeNames);
						fgRepositoryToAttachments.put(repository, attachments);
						fgRepositoryToComments.put(repository, comments);
					} catch (TeamRepositoryException e) {
						// The failure is logged and the loop moves on; this repository keeps no
						// repository-level entries until it is processed again.
						WorkItemCommonPlugin
								.log("Could not add Work Item types for Projects on Repository " + repository.getName(), e); //$NON-NLS-1$
					}
				} else {
					repository.itemManager().removeItemChangeListener(IProjectArea.ITEM_TYPE, fProjectListener);
				}				
			}
			
			// Invalidated once after the whole queue is drained, and only then are the detectors
			// told to rebuild.
			WorkItemTextLinkDetector.invalidatePattern();
			AttachmentLinkDetector.invalidatePattern();
			
			for (TextLinkDetector linkDetector : fDetectors) {
				linkDetector.linkDetectorChanged();
			}
			
			return Status.OK_STATUS;
		}
	}

	/**
	 * The lazy creation is synchronized, so there is only one instance.
	 */
	public static synchronized ClientLinkDetectorHelper getInstance() {
		// Called by the job on each logged-in repository, so the instance may first be created
		// from the job's thread.
		if (fgInstance == null) {
			fgInstance = new ClientLinkDetectorHelper();
		}
		return fgInstance;
	}

	public Collection<String> getAllTypeNames(IProjectAreaHandle projectArea) {
		return getTypeNames(projectArea);
	}

	public Collection<String> getAttachmentNames(IProjectAreaHandle projectArea) {
		return getAllAttachmentNames(projectArea);
	}

	public Collection<String> getComments(IProjectAreaHandle projectArea) {
		return getAllComments(projectArea);
	}

	/**
	 * Compares repository URIs of the project area's origin with each repository's
	 * IAuditableClient; returns null when none matches.
	 */
	public IAuditableCommon getAuditableCommon(IProjectAreaHandle projectArea) {
		IAuditableCommon au = null;
		for (IAuditableCommon auditableCommon : getAuditableCommons()) {
			if (auditableCommon.getRepositoryURI().equals(((ITeamRepository) projectArea.getOrigin()).getRepositoryURI())) {
				au = auditableCommon;
				break;
			}
		}
		return au;
	}

	/**
	 * One entry per repository known to TeamPlatform, in that order, each being that repository's
	 * IAuditableClient.
	 */
	public List<IAuditableCommon> getAuditableCommons() {
		List<IAuditableCommon> commons = new ArrayList<IAuditableCommon>();
		for (ITeamRepository repo : TeamPlatform.getTeamRepositoryService().getTeamRepositories()) {
			commons.add((IAuditableClient) repo.getClientLibrary(IAuditableClient.class));
		}
		return commons;
	}

	/**
	 * A null project area means the union of all repositories. For an unknown area the list is
	 * built from cached types and is not stored. Names with spaces are also added in a form where
	 * each space is replaced by "&#160;", for example "Defect Report" gives "Defect&#160;Report".
	 */
	private static Collection<String> getTypeNames(IProjectAreaHandle projectArea) {
		// Union of every repository's list, deduplicated by the HashSet.
		if (projectArea == null) {
			HashSet<String> allTypes = new HashSet<String>();
			for (List<String> types : fgRepositoryToTypes.values()) {
				allTypes.addAll(types);
			}
			return allTypes;
		}
		
		// A list the job stored is returned as is; the fallback list below is built on each call
		// and not kept.
		List<String> list = fgProjectAreaToTypes.get(projectArea.getItemId());
		if (list == null) {
			IWorkItemClient workItemClient = ClientUtils.getClientLibrary(projectArea, IWorkItemClient.class);
			
			List<IWorkItemType> cachedWorkItemTypes = workItemClient.findCachedWorkItemTypes(projectArea);
			// Aliases come first, then display names; type "Defect Report" with alias "Bug" gives
			// ["Bug", "Defect Report", "Defect&#160;Report"].
			list = getAliases(cachedWorkItemTypes);
			for (IWorkItemType type : cachedWorkItemTypes) {
				list.add(type.getDisplayName());
				if (type.getDisplayName().contains(" ")) { //$NON-NLS-1$
					// Only the fallback path adds the "&#160;" forms; lists built by the job
					// contain plain names only.
					list.add(type.getDisplayName().replaceAll(" ", "&#160;")); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			return list;
		} 
		
		return list;
	}

	private static Set<String> getAllAttachmentNames(IProjectAreaHandle projectArea) {
		if (projectArea == null) {
			HashSet<String> allAttachments = new HashSet<String>();
			for (Set<String> attachments : fgRepositoryToAttachments.values()) {
				allAttachments.addAll(attachments);
			}	
			return allAttachments;
		}
		String attachmentName = fgProjectAreaToAttachment.get(projectArea.getItemId());
		// Not yet covered by the job, so the word is localized from the locally cached project
		// area.
		if (attachmentName == null) {
			attachmentName = getLocalizedName(projectArea, ATTACHMENT_LINK_DETECTOR_ATTACHMENT);
		}
		
		// Attachment word "My File" gives {"My File", "My&#160;File"}; a word without a space
		// gives a singleton set.
		if(attachmentName.contains(" ")) { //$NON-NLS-1$
			HashSet<String> attachments = new HashSet<String>();
			attachments.add(attachmentName);
			attachments.add(attachmentName.replaceAll(" ", "&#160;")); //$NON-NLS-1$ //$NON-NLS-2$
			return attachments;
		}
		
		return Collections.singleton(attachmentName);
	}

	private static Set<String> getAllComments(IProjectAreaHandle projectArea) {
		if (projectArea == null) {
			HashSet<String> allComments = new HashSet<String>();
			for (Set<String> comments : fgRepositoryToComments.values()) {
				allComments.addAll(comments);
			}	
			return allComments;
		}
		String comment = fgProjectAreaToComment.get(projectArea.getItemId());
		if (comment == null) {
			comment = getLocalizedName(projectArea, WORK_ITEM_TEXT_LINK_DETECTOR_COMMENT);
		}
		
		// Unlike attachment names, no "&#160;" form is added for comment words.
		return Collections.singleton(comment);
	}

	private static String getLocalizedName(IProjectAreaHandle projectArea, String name) {
		IAuditableClient auditableClient = ClientUtils.getClientLibrary(projectArea, IAuditableClient.class);
		// Uses the project area from the local cache only; the result goes straight into the
		// localization context.
		IProjectArea p = auditableClient.findCachedAuditable(projectArea, ItemProfile.PROJECT_AREA_DEFAULT);
		LocalizationContext projectAreaContext = LocalizationContext.createProjectAreaContext(auditableClient, p);
		return getLocalizedName(projectAreaContext, name);
	}

	private static List<String> getAliases(List<IWorkItemType> cachedWorkItemTypes) {
		List<String> list = new ArrayList<String>();
		for (IWorkItemType type : cachedWorkItemTypes) {
			for (String alias : type.getAliases()) {
				list.add(alias);
				// Each alias containing a space is followed by its "&#160;" form, matching the
				// handling of display names in getTypeNames.
				if (alias.contains(" ")) { //$NON-NLS-1$
					list.add(alias.replaceAll(" ", "&#160;")); //$NON-NLS-1$ //$NON-NLS-2$
				} 
			}
		}
		return list;
	}

	public boolean isManaged(IProjectAreaHandle handle) {
		// A null area stands for all repositories and counts as managed; otherwise true only once
		// the job has stored a type list for the area.
		if (handle == null) {
			return true;
		}
		return fgProjectAreaToTypes.containsKey(handle.getItemId());
	}

	public void cleanUp(TextLinkDetector linkDetector) {
		fgTypeUpdater.removeDetector(linkDetector);		
	}

	/**
	 * Registered detectors get linkDetectorChanged after each run of the job; cleanUp removes them
	 * again.
	 */
	public void initialize(TextLinkDetector linkDetector) {
		fgTypeUpdater.addDetector(linkDetector);
	}

	public void setConnectionStateManager(IConnectionStateManager manager) {
		// Replacing the manager clears the type maps at once, so until the job runs again
		// isManaged is false and getters use the fallbacks.
		fgConnectionStateManager = manager;
		fgTypeUpdater.initializeAllRepositories();
	}

	private IConnectionStateManager getManager() {
		if (fgConnectionStateManager == null) {
			return fgFallBackConnectionStateManager;
		}
		return fgConnectionStateManager;
	}

	private ClientLinkDetectorHelper() {		
	}

	public void connectionEventOccurred(ITeamRepository teamRepository) {
		// updateListener runs first, so it checks the types map before this enqueue can make the
		// job remove the repository's entry.
		fgTypeUpdater.updateListener(teamRepository);
		fgTypeUpdater.updateTypes(teamRepository);
	}
	
	private static String getLocalizedName(LocalizationContext projectAreaContext, String string) {
		return com.ibm.team.workitem.common.internal.linkdetection.Messages.getString(projectAreaContext, string);
	}

}
