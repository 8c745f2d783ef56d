package com.ibm.team.workitem.client;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.model.WorkItemLinkTypes;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the global configuration the user selected for each project area. While a project area has
 * one, links of the configuration-aware (PLE) link types of its work items are resolved in it, and
 * saves and history requests carry it.
 */
public class GlobalConfigurationManager {

	/**
	 * Created eagerly and only once; the private constructor keeps it the only instance.
	 */
	private static final GlobalConfigurationManager fgInstance = new GlobalConfigurationManager();

	/**
	 * Keyed by project area item id, so handles and full project areas find the same entry.
	 */
	private final Map<UUID, String> fConfigurations = new ConcurrentHashMap<UUID, String>();

	public static GlobalConfigurationManager getInstance() {
		return fgInstance;
	}

	private GlobalConfigurationManager() {
	}

	/**
	 * Returns the URI of the global configuration selected for the project area, or null if none is
	 * selected.
	 */
	public String getGlobalConfigurationURIString(IProjectAreaHandle projectArea) {
		// ConcurrentHashMap rejects null keys, so a missing handle or item id yields null instead
		// of throwing.
		if (projectArea == null || projectArea.getItemId() == null)
			return null;
		return fConfigurations.get(projectArea.getItemId());
	}

	/**
	 * Selects the global configuration for the project area; a null or empty URI clears the
	 * selection. Open working copies pick the change up through
	 * {@link IWorkItemWorkingCopyManager#refreshLinksForGlobalConfigurationChange(com.ibm.team.workitem.common.model.IWorkItemHandle)}.
	 */
	public void setGlobalConfigurationURIString(IProjectAreaHandle projectArea, String configurationURI) {
		// Unlike the getter, this needs a non-null project area with an item id. Removing rather
		// than storing an empty URI keeps "none selected" a null result for getters.
		if (configurationURI == null || configurationURI.length() == 0)
			fConfigurations.remove(projectArea.getItemId());
		else
			fConfigurations.put(projectArea.getItemId(), configurationURI);
	}

	/**
	 * Maps every configuration-aware (PLE) link type to the global configuration selected for the
	 * project area; empty if none is selected.
	 */
	public Map<String, String> getDefaultLinkTypeToGlobalConfigurationMap(IProjectAreaHandle projectArea) {
		// A new mutable map on every call, so callers may change it without affecting the stored
		// selection.
		Map<String, String> result = new HashMap<String, String>();
		String configurationURI = getGlobalConfigurationURIString(projectArea);
		if (configurationURI != null) {
			// Every PLE link type gets the same URI, whichever link types the caller cares about.
			for (String linkTypeId : WorkItemLinkTypes.ALL_PLE_LINK_TYPES)
				result.put(linkTypeId, configurationURI);
		}
		return result;
	}
}
