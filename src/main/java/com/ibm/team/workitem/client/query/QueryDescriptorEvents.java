package com.ibm.team.workitem.client.query;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.client.util.IEvent;
import com.ibm.team.workitem.client.IQueryClient;
import com.ibm.team.workitem.client.IQueryEvent;
import com.ibm.team.workitem.client.IQueryListener;
import com.ibm.team.workitem.client.internal.util.ServerListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.ListenerList;

/**
 * Event notification for queries in the runtime.  Clients can install listeners for query events
 * and receive notifications when these events occur.  Events occur in batch and are filtered
 * at the client.  Categories are added using {@link #addQueryListener(Object, IQueryListener)}.
 *
 */
public class QueryDescriptorEvents {

	/**
	 * Created lazily under the class lock, so there is only one instance and one set of listeners.
	 */
	private static QueryDescriptorEvents fgInstance;
	
	public static synchronized QueryDescriptorEvents getInstance() {
		if (fgInstance == null)
			fgInstance = new QueryDescriptorEvents();
		return fgInstance;
	}
	
	/**
	 * Only repositories being added or removed matter here; login and logout are ignored on
	 * purpose.
	 */
	private ServerListener fServerListener = new ServerListener() {
		@Override
		protected void repositoryAdded(ITeamRepository repository)
		{
			// register listeners for this new repository
			addQueryListeners(repository);
		}
		
		@Override
		protected void repositoryRemoved(ITeamRepository repository)
		{
			// removeListeners for this repository
			removeQueryListeners(repository);
		}
		
		@Override
		protected void repositoryLogin(ITeamRepository repository)
		{
			
		}
		
		@Override
		protected void repositoryLogout(ITeamRepository repository)
		{

		}
	};
	
	/**
	 * Delegates events to interested clients listening by Query Event category.
	 */
	private IQueryListener fDispatcher = new IQueryListener() {
		// Every registered listener receives only the events from this batch that match its
		// categories, and it is skipped when nothing matches.
		public void handleEvents(List events) {
			for (Object object : fListeners.getListeners()) {
				IQueryListener listener = (IQueryListener) object;
				List<IEvent> filteredEvents = filterEvents(listener, events);
				if (!filteredEvents.isEmpty())
					listener.handleEvents(filteredEvents);
			}
		}
		
		private List<IEvent> filterEvents(IQueryListener listener, List<IEvent> events) {
			List<IEvent> filtered = new ArrayList<IEvent>(events.size());
			// A listener removed since the batch started has no entry in the map and gets nothing.
			Set<Object> categories = fCategoriesMap.get(listener);
			if (categories == null)
				return filtered;
			for (IEvent event : events) {
				for (Object category : event.getCategories()) {
					// The break makes sure an event that matches several categories is added only
					// once.
					if (categories.contains(category)) {
						filtered.add(event);
						break;
					}
				}
			}
			return filtered;
		}
	};
	
	private final ListenerList fListeners = new ListenerList();
	/**
	 * Category sets are plain HashSets, so only the map itself is thread-safe, not the sets it
	 * holds.
	 */
	private final ConcurrentHashMap<IQueryListener, Set<Object>> fCategoriesMap = new ConcurrentHashMap<IQueryListener, Set<Object>>(); 
	
	
	/**
	 * The server listener is installed before the current repositories are scanned, so a
	 * repository added between the two steps is still picked up.
	 */
	private QueryDescriptorEvents() {
	    fServerListener.install();
	    
		// hookup listeners for repositories which are basically available right now (registered already)
		ITeamRepository[] repositories = TeamPlatform.getTeamRepositoryService().getTeamRepositories();
		for (ITeamRepository repository : repositories) {
			addQueryListeners(repository);
		}
		
	}
	
	/**
     * Registers a listener and associates it with the given category. <br>
     * <br>
     * The given category will be used when dispatching events so that
     * listeners only receive events of the categories they registered for.
     * A listener may register several times for different categories.<br>
     * <br>
     * Possible values for the category depend on the particular producer in
     * question.
     * 
     * @param listener
     *            The listener to be added
     * @param category
     *            The category to be associated with the listener
     */
    public void addQueryListener(Object category, IQueryListener listener) {
        Assert.isNotNull(category);
        Assert.isNotNull(listener);
    	
    	// The category is recorded before the listener is listed, so the dispatcher never finds a
    	// listener that has no category set.
    	addCategory(listener, category);
        fListeners.add(listener);
    }

    /**
     * Registers the given listener with the strategy that unless the client
     * defines how the listener will logically connect with the events from the
     * producer, the listener will receive all query events.
     */
    public void addQueryListener(IQueryListener listener) {
        Assert.isNotNull(listener);
        // Registering for every name in ALL_EVENTS amounts to "receive everything".
        for (String category : IQueryEvent.ALL_EVENTS) {
        	addCategory(listener, category);
        }
        fListeners.add(listener);
    }

    /**
     * Unregisters the listener that has been registered in the context of the
     * given category.
     * 
     * @param listener
     * @param category
     */
    public void removeQueryListener(Object category, IQueryListener listener) {
        Assert.isNotNull(category);
        Assert.isNotNull(listener);
        
        Set<Object> categories = fCategoriesMap.get(listener);
        if (categories != null)
        	categories.remove(category);
        
        // The listener is dropped only after its last category is removed, but its empty set stays
        // in the map until removeQueryListener(listener) is called.
        if (categories == null || categories.isEmpty()) {
        	fListeners.remove(listener);
        }
    }

    /**
     * Removes a listener regardless of the category it was registered against,
     * if any.
     * 
     * @param listener
     *            The listener to be removed
     */
    public void removeQueryListener(IQueryListener listener) {
        Assert.isNotNull(listener);
        fCategoriesMap.remove(listener);
        fListeners.remove(listener);
    }
    
    private void addCategory(IQueryListener listener, Object category) {
    	Set<Object> categories = fCategoriesMap.get(listener);
    	if (categories == null) {
    		categories = new HashSet<Object>();
    		fCategoriesMap.put(listener, categories);
    	}
    	categories.add(category);
    }

    private void addQueryListeners(ITeamRepository repository) {
    	// Each repository's query client sends its events to the single shared dispatcher, which
    	// then fans them out to local listeners.
    	IQueryClient queryClient = (IQueryClient) repository.getClientLibrary(IQueryClient.class);
    	for (String category : IQueryEvent.ALL_EVENTS) {
    		queryClient.addQueryListener(category, fDispatcher);
    	}
    }
    
    /**
     * Must cover the same ALL_EVENTS categories that addQueryListeners registered, or the
     * dispatcher stays attached to that repository.
     */
    private void removeQueryListeners(ITeamRepository repository) {
    	IQueryClient queryClient = (IQueryClient) repository.getClientLibrary(IQueryClient.class);
    	for (String category : IQueryEvent.ALL_EVENTS) {
    		queryClient.removeQueryListener(category, fDispatcher);
    	}
    }
    
}
