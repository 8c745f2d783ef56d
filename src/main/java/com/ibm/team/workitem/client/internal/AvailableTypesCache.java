/*
 * Caches, per user, process area and workflow id, an array of type strings together with the state
 * handles of the items the array was computed from. put resolves those items: for a team area, the
 * team area, its project area and every ancestor team area; otherwise just the project area. The
 * two getters compare each recorded state id with the copy found by findCachedAuditable. getValid
 * wants every dependency found and unchanged, while getCached only rejects a dependency that is
 * found with a different state. Entries are replaced by a later put for the same key and are never
 * removed.
 */
package com.ibm.team.workitem.client.internal;

import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.model.ItemProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public class AvailableTypesCache {

	/**
	 * One cache entry: the stored value plus the state handles it depends on, checked through the
	 * given IAuditableCommon each time a getter asks.
	 */
	private static class InternalCacheValue<T> {
		private T fValue;
		private List<IAuditableHandle> fDependencies;
		private IAuditableCommon fAuditableCommon;

		public InternalCacheValue(IAuditableCommon auditableCommon, T value, List<IAuditableHandle> dependencies) {
			fAuditableCommon = auditableCommon;
			fValue = value;
			fDependencies = dependencies;
		}

		public T getValue() {
			return fValue;
		}

		/**
		 * @return true if the value is valid, i.e. no dependency has changed.
		 */
		public boolean isValid() {
			// Each handle holds the state id seen when the entry was put, so a dependency that is
			// not found (null) or has moved to a new state makes the entry invalid; an empty
			// dependency list is always valid.
			for (IAuditableHandle handle : fDependencies) {
				IAuditable auditable = fAuditableCommon.findCachedAuditable(handle, ItemProfile
						.createProfile(handle.getItemType()));
				if (auditable == null || !auditable.sameStateId(handle)) {
					return false;
				}
			}
			return true;
		}

		/**
		 * same as valid, except that this method also returns true if there is
		 * no cached dependency
		 *
		 * @return see above
		 */
		public boolean isPossiblyValid() {
			for (IAuditableHandle handle : fDependencies) {
				IAuditable auditable = fAuditableCommon.findCachedAuditable(handle, ItemProfile
						.createProfile(handle.getItemType()));
				// Unlike isValid, a null lookup is skipped here; only a dependency that is found
				// and carries a different state id rejects the entry.
				if (!(auditable == null || auditable.sameStateId(handle))) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Extends the default project area profile with the team area hierarchy property, so put can
	 * call getTeamAreaHierarchy on the resolved project area.
	 */
	private static final ItemProfile<IProjectArea> PROJECT_AREA_PROFILE = ItemProfile.PROJECT_AREA_DEFAULT
			.createExtension(new String[] { ProcessCommon.getPropertyName(IProjectArea.class, "teamAreaHierarchy") }); //$NON-NLS-1$

	/**
	 * Keyed by the string from getKey; each value holds the type array and its dependency handles.
	 */
	private Map<String, InternalCacheValue<String[]>> fCache;

	private IAuditableCommon fAuditableCommon;

	public AvailableTypesCache(IAuditableCommon auditableCommon) {
		fCache = new HashMap<String, InternalCacheValue<String[]>>();
		fAuditableCommon = auditableCommon;
	}

	/**
	 * Returns null when there is no entry or when any dependency is missing or changed, so a null
	 * result means the caller must compute the types again.
	 */
	public String[] getValid(IProcessAreaHandle processArea, String oldWorkflowId) {
		InternalCacheValue<String[]> cache = getCacheValue(processArea, oldWorkflowId);
		if (cache != null) {
			if (cache.isValid()) {
				return cache.getValue();
			}
		}
		return null;
	}

	/**
	 * Looser than getValid: it still returns the value when some dependencies are not in the local
	 * cache, as long as none of the cached ones has changed.
	 */
	public String[] getCached(IProcessAreaHandle processArea, String oldWorkflowId) {
		InternalCacheValue<String[]> cache = getCacheValue(processArea, oldWorkflowId);
		if (cache != null) {
			if (cache.isPossiblyValid()) {
				return cache.getValue();
			}
		}
		return null;
	}

	/**
	 * @param processArea
	 * @param oldWorkflowId
	 * @return the value in the cache
	 */
	private InternalCacheValue<String[]> getCacheValue(IProcessAreaHandle processArea, String oldWorkflowId) {
		return fCache.get(getKey(processArea, oldWorkflowId));
	}

	/**
	 * For team B under team A in project P the dependencies are [B, P, A], in that order. If a
	 * resolve throws TeamRepositoryException, it propagates before fCache.put, so any earlier
	 * entry for the key stays as it was.
	 */
	public void put(IProcessAreaHandle processArea, String oldWorkflowId, String[] types, IProgressMonitor monitor)
			throws TeamRepositoryException {
		List<IAuditableHandle> dependencies = new ArrayList<IAuditableHandle>();
		if (processArea instanceof ITeamAreaHandle) {
			ITeamArea team = fAuditableCommon.resolveAuditable(processArea,
					ItemProfile.TEAM_AREA_DEFAULT, monitor);
			// The state handle is stored, not the item handle, so it is this exact state id that
			// isValid later compares.
			dependencies.add((IAuditableHandle) team.getStateHandle());
			IProjectArea project = fAuditableCommon.resolveAuditable(team.getProjectArea(),
					PROJECT_AREA_PROFILE, monitor);
			dependencies.add((IAuditableHandle) project.getStateHandle());
			ITeamAreaHierarchy hierarchy = project.getTeamAreaHierarchy();
			ITeamAreaHandle parent = hierarchy.getParent(team);
			while (parent != null) {
				team = fAuditableCommon.resolveAuditable(parent, ItemProfile.TEAM_AREA_DEFAULT,
						monitor);
				dependencies.add((IAuditableHandle) team.getStateHandle());
				parent = hierarchy.getParent(parent);
			}
		} else {
			IProjectArea project = fAuditableCommon.resolveAuditable(processArea, PROJECT_AREA_PROFILE,
					monitor);
			dependencies.add((IAuditableHandle) project.getStateHandle());
		}
		fCache.put(getKey(processArea, oldWorkflowId), new InternalCacheValue<String[]>(fAuditableCommon, types,
				dependencies));
	}

	/**
	 * Concatenates the user UUID, the area UUID and the workflow id with no separator; a null
	 * handle gives "null", and StringBuilder also appends a null workflow id as "null".
	 */
	private String getKey(IProcessAreaHandle processArea, String oldWorkflowId) {
		return new StringBuilder().append(toString(fAuditableCommon.getUser())).append(toString(processArea)).append(
				oldWorkflowId).toString();
	}

	private String toString(IAuditableHandle handle) {
		return handle != null ? handle.getItemId().getUuidValue() : "null"; //$NON-NLS-1$
	}

}
