package com.ibm.team.workitem.client;

import com.ibm.team.foundation.client.internal.util.ClientURIUtils;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.PropertyUtil;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.common.model.ItemURI;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.net.URLDecoder;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.EObject;

/**
 * Contains only static methods.
 *
 * @see ItemURI
 * @noinstantiate This class is not intended to be instantiated by clients.
 */
public class URIService {

    /**
     * Not instantiable; all members are static.
     */
    private URIService() { }

    /**
     * Use {@link ItemURI#generateAuditableURI(java.net.URI, IAuditableHandle)}.
     */
    public static URI createAuditableURI(ITeamRepository teamRepository, Object object) {
        return ItemURI.generateAuditableURI(teamRepository.getRepositoryURI(), object);
    }

    /**
     * Use {@link ItemURI#generateAuditableURI(java.net.URI, IAuditableHandle)}.
     */
    public static URI createAuditableURI(ITeamRepository teamRepository, IItemHandle handle) {
        return ItemURI.generateAuditableURI(teamRepository.getRepositoryURI(), handle);
    }

    /**
     * Use {@link ItemURI#createWorkItemURI(IAuditableClient, int)}
     */
    public static URI createWorkItemURI(ITeamRepository teamRepository, int id) {
        // The client library lookup goes through the given repository, so the URI is built against
        // that repository.
        IAuditableClient auditableClient = (IAuditableClient) teamRepository
                .getClientLibrary(IAuditableClient.class);
        return ItemURI.createWorkItemURI(auditableClient, id);
    }

    /**
     * Use {@link ItemURI#createAttachmentURI(IAuditableClient, int)}
     */
    public static URI createAttachmentURI(ITeamRepository teamRepository, int id) {
        IAuditableClient auditableClient = (IAuditableClient) teamRepository
                .getClientLibrary(IAuditableClient.class);
        return ItemURI.createAttachmentURI(auditableClient, id);
    }

    /**
     * Use {@link ItemURI#createWorkItemCommentURI(IAuditableClient, int, int)}
     */
    public static URI createWorkItemCommentURI(ITeamRepository teamRepository, int id, int commentIndex) {
        IAuditableClient auditableClient = (IAuditableClient) teamRepository
                .getClientLibrary(IAuditableClient.class);
        return ItemURI.createWorkItemCommentURI(auditableClient, id, commentIndex);
    }

    /**
     * Use {@link ItemURI#createWorkItemCommentURI(IAuditableClient, IWorkItemHandle, int)}
     */
    public static URI createWorkItemCommentURI(IWorkItemHandle handle, int commentIndex) {
        // The handle's origin is cast to a team repository, so the handle must come from one.
        ITeamRepository teamRepository = (ITeamRepository) handle.getOrigin();
        IAuditableClient auditableClient = (IAuditableClient) teamRepository
                .getClientLibrary(IAuditableClient.class);
        return ItemURI.createWorkItemCommentURI(auditableClient, handle, commentIndex);
    }

    /**
     * This method should not be used because it resolves a particularly
     * large profile.  Instead, resolve the URI yourself and then use
     * {@link #findTeamRepository(URI)} and pass it and the handle into a resolveItem()
     * method on {@link IItemManager} or {@link IAuditableClient}.
     * <br>Resolves the object specified by the given URI, subject to
     * any query and/or fragment that also appear in the URI.
     * Returns <tt>null</tt> if:
     * <ul>
     *     <li> either there is no active {@link ITeamRepository} corresponding to the specified URI,</li>
     *     <li> {@link IAuditableClient#resolveAuditable(IAuditableHandle, ItemProfile, org.eclipse.core.runtime.IProgressMonitor) resolution} is not possible.</li>
     * </ul>
     * The object specified by the URI can be any supported {@link IItem} or content object,
     * but it can only be resolved without a remote call if it is a work item or attached to one
     * by containment (a category, attachment, or comment).
     * <p>
     * Work items are resolvable from {@link com.ibm.team.workitem.common.URIUtils#URI_WORK_ITEM URI_WORK_ITEM}
     * or {@link ItemType#WORK_ITEM WORK_ITEM} URIs.
     * Contained items are resolvable with their optional <tt>path</tt> fragment/query,
     * from {@link com.ibm.team.workitem.common.URIUtils#URI_CATEGORY URI_CATEGORY},
     * {@link com.ibm.team.workitem.common.URIUtils#URI_ATTACHMENT URI_ATTACHMENT},
     * or {@link com.ibm.team.workitem.common.URIUtils#URI_COMMENT URI_COMMENT} URIs.
     * <p>All other object types are not generally resolvable, even if the object is remote.
     *
     * @param uri The URI of the object to be resolved
     * @return The object or <tt>null</tt> if the object could not be resolved from the URI
     * @throws TeamRepositoryException if an accessible repository accessible could not be found or,
     * the URI was somehow invalid.
     * @see ItemURI#resolveItemHandle(IAuditableClient, java.net.URI)
     */
    public static Object resolveObject(URI uri) throws TeamRepositoryException {
        return resolveObject(uri, null);
    }

    /**
     * This method should not be used because it resolves a particularly
     * large profile.  Instead, resolve the URI yourself and then use
     * {@link #findTeamRepository(URI)} and pass it and the handle into a resolveItem()
     * method on {@link IItemManager} or {@link IAuditableClient}.
     * <br>Resolves the object specified by the given URI, subject to
     * any query and/or fragment that also appear in the URI and with the given progress
     * monitor.  For a description of the returned object,
     * see {@link #resolveObject(URI)}.
     * <p>This method is equivalent to
     * <tt>
     * resolveObject(uri, ItemProfile.createFullProfile(findItemType(uri)), monitor);
     * </tt>
     * @param uri The URI of the object to be resolved
     * @return The object or <tt>null</tt> if the object could not be resolved from the URI
     * @throws TeamRepositoryException if an accessible repository accessible could not be found or,
     * the URI was somehow invalid.
     * @see ItemURI#resolveItemHandle(IAuditableClient, java.net.URI)
     */
    public static Object resolveObject(URI uri, IProgressMonitor monitor) throws TeamRepositoryException {
        // An unknown item type stops resolution early with null, before any repository lookup.
        IItemType itemType = findItemType(uri);
        if (itemType == null) {
            return null;
        }
        ItemProfile<?> profile = ItemProfile.createFullProfile(itemType);
        return resolveObject(uri, profile, monitor);
    }

    /**
     * This method resolves a particularly large profile.
     * Instead, resolve the URI yourself and then use
     * {@link #findTeamRepository(URI)} and pass it and the handle into a resolveItem()
     * method on {@link IItemManager} or {@link IAuditableClient}.
     *
     * <br>Resolves the object specified by the given URI, subject to
     * any query and/or fragment that also appear in the URI using the
     * given {@link ItemProfile} and progress monitor.  For a description of the returned object,
     * see {@link #resolveObject(URI)}.
     * @param uri The URI of the object to be resolved
     * @return The object or <tt>null</tt> if the object could not be resolved from the URI
     * @throws TeamRepositoryException if an accessible repository accessible could not be found or,
     * the URI was somehow invalid.
     * @see ItemURI#resolveItemHandle(IAuditableClient, java.net.URI)
     */
    public static Object resolveObject(URI uri, ItemProfile<?> profile, IProgressMonitor monitor) throws TeamRepositoryException {
        // The item may be null here; a path then yields null because null is not an EObject.
        IItem item = resolveItem(uri, profile, monitor);

        String path = getObjectPath(uri);
        // Without a fragment or path query, the resolved item itself is the result.
        if (path == null) return item;

        try
        {
            // A path can only be followed on an EObject; anything else yields null.
            if (!(item instanceof EObject)) return null;
            return PropertyUtil.get((EObject) item, path);
        }
        catch (IndexOutOfBoundsException e)
        {
            return null;
        }
        catch (UndeclaredThrowableException e)
        {
            // The same index error can arrive wrapped by reflection; only that case becomes null,
            // and every other wrapped failure is rethrown.
            if (e.getUndeclaredThrowable() instanceof InvocationTargetException)
            {
                InvocationTargetException ite = (InvocationTargetException) e.getUndeclaredThrowable();
                if (ite.getTargetException() instanceof IndexOutOfBoundsException)
                {
                    return null;
                }
            }
            throw e;
        }
    }

    private static IItem resolveItem(URI uri, ItemProfile<?> profile, IProgressMonitor monitor)
            throws TeamRepositoryException {
        ITeamRepository teamRepository = findTeamRepository(uri);
        if (teamRepository == null) {
            return null;
        }
        Location location = null;
        try{
            // Both failure kinds leave location null, which sends resolution down the handle-based
            // path below.
            location = Location.location(uri);
        } catch (IllegalArgumentException e) {
            // It's ok if there is no valid location to find.
        } catch (TeamRepositoryException e) {
            // It's ok if there is no valid location to find.
        }
        if(location != null && location.getItemType() != null){
            try {
                Location fetchLocation = location;
                // Work item locations with a query string are fetched using only
                // the path of their relative URI.
                if(IWorkItem.ITEM_TYPE.equals(location.getItemType()) && location.getQueryString().length() > 0){
                    URI relUri = location.toRelativeUri();
                    // Rebuilding from the path alone drops the query string, so the fetch sees
                    // only the item part of the location.
                    fetchLocation = Location.location(URI.create(relUri.getPath()));
                }

                // An IllegalArgumentException from the fetch is swallowed so the handle-based
                // resolution can still be tried.
                return teamRepository.itemManager().fetchPartialItem(fetchLocation,
                        IItemManager.DEFAULT, profile.getProperties(), monitor);
            } catch (IllegalArgumentException e){
                // It is okay to fail and then do a resolveItemHandle.
            }
        }

        // Reached when there is no usable location or the location fetch rejected its arguments.
        IItemHandle handle = resolveItemHandle(uri);
        if (handle == null) {
            return null;
        }
        // Only auditable handles can be resolved here; other handle types yield null rather than
        // an error.
        if (handle instanceof IAuditableHandle) {
            IAuditableClient auditableClient = (IAuditableClient) teamRepository
                    .getClientLibrary(IAuditableClient.class);
            return auditableClient.resolveAuditable((IAuditableHandle) handle, profile, monitor);
        } else {
            return null;
        }
    }

    private static String getObjectPath(URI uri) {
        // A non-empty fragment takes precedence over a "path" value in the query.
        String path = uri.getFragment();
        if (path != null && path.length() != 0) {
            return decode(path);
        }
        return getObjectPathFromQuery(uri);
    }

    private static String getObjectPathFromQuery(URI uri) {
        String query = uri.getQuery();
        // No query or an empty query means there is no object path.
        if (query == null || query.length() == 0)
            return null;
        String path = ItemURI.getValue(query, "path"); //$NON-NLS-1$
        if (path != null && path.length() != 0) {
            return decode(path);
        }
        return null;
    }

    /**
     * Use {@link ItemURI#resolveItemHandle(IAuditableClient, java.net.URI)}.
     *
     * @see ItemURI#resolveItemHandle(IAuditableClient, java.net.URI)
     */
    public static IItemHandle resolveItemHandle(URI uri) throws TeamRepositoryException {
        ITeamRepository teamRepository = findTeamRepository(uri);
        if (teamRepository == null) {
            return null;
        }
        IAuditableClient auditableClient = (IAuditableClient) teamRepository
                .getClientLibrary(IAuditableClient.class);
        IItemHandle handle = ItemURI.resolveItemHandle(auditableClient, uri);
        if (handle != null) {
            return handle;
        }

        // Used only when the URI does not resolve directly to an item handle.
        return ItemURI.resolveLocation(auditableClient, uri);
    }

    /**
     * Returns the {@link ITeamRepository} represented by the given
     * URI that has an active connection, or <tt>null</tt> if no such repository exists.
     * Any query part of the URI is removed before the lookup, which is delegated to
     * {@link ClientURIUtils#findTeamRepository(URI)}.
     *
     * @param uri A URI for any object of interest.
     * @return The corresponding repository or <tt>null</tt> if the repository could not be found.
     */
    public static ITeamRepository findTeamRepository(URI uri) {
        // A null URI is passed through unchanged to the lookup.
        URI repoUri = uri;
        if (uri != null) {
            String baseUrl = uri.toString();
            if (uri.getRawQuery() != null) {
                int indexOfQuery = baseUrl.indexOf("?" + uri.getRawQuery().toString()); //$NON-NLS-1$
                // When the raw query text cannot be found in the string form, the URI is rebuilt
                // from scheme, host, port and path, which also drops any fragment and user info.
                baseUrl = indexOfQuery > -1 ? baseUrl.substring(0, indexOfQuery)
                        : buildDefaultURIString(uri);
            }
            // Reset the URI to the base URL without any query params
            repoUri = URI.create(baseUrl);
        }
        return ClientURIUtils.findTeamRepository(repoUri);
    }

    /**
     * Builds a default string representation of a URI using its scheme,
     * host, port and path.
     */
    private static String buildDefaultURIString(URI uri) {
        StringBuilder uriBuilder = new StringBuilder();
        if (uri.getScheme() != null) {
            uriBuilder.append(new StringBuilder(uri.getScheme()).append(":").toString()); //$NON-NLS-1$
        }
        if (uri.getHost() != null) {
            uriBuilder.append("//").append(uri.getHost()); //$NON-NLS-1$
        }
        if (uri.getPort() != -1) {
            uriBuilder.append(new StringBuilder(":").append(uri.getPort()).toString()); //$NON-NLS-1$
        }
        if (uri.getPath() != null) {
            uriBuilder.append(uri.getPath());
        }
        return uriBuilder.toString();
    }

    /**
     * Returns the {@link ITeamRepository} represented by the given
     * URI that is logged in.  The method delegates to
     * {@link ClientURIUtils#getLoggedInTeamRepository(URI, IProgressMonitor)}.
     * <p>The repository has an active connection if the repository client is logged in during the call.
     * @param uri A URI for any object of interest.
     * @return The corresponding repository or <tt>null</tt> if the repository could not be found.
     * @see ClientURIUtils#getLoggedInTeamRepository(URI, IProgressMonitor)
     */
    public static ITeamRepository getLoggedInTeamRepository(URI uri, IProgressMonitor monitor) throws TeamRepositoryException {
        return ClientURIUtils.getLoggedInTeamRepository(uri, monitor);
    }

    /**
     * This method delegates to {@link ClientURIUtils#findTeamRepositoryURI(URI)}
     * @see ClientURIUtils#findTeamRepositoryURI(URI)
     */
    public static URI findTeamRepositoryURI(URI uri) {
        return ClientURIUtils.findTeamRepositoryURI(uri);
    }

    /**
     * Use {@link ItemURI#findItemType(java.net.URI)}.
     *
     * @see ItemURI#findItemType(java.net.URI)
     */
    public static IItemType findItemType(URI uri) {
        return ItemURI.findItemType(uri);
    }

    private static final String DEFAULT_ENCODING = "UTF-8"; //$NON-NLS-1$

    private static String decode(String string) {
        try {
            // "%20" is turned into "+" before decoding, so both forms end up as a space after
            // decoding.
            return string == null ? null : URLDecoder.decode(string.replace("%20", "+"), DEFAULT_ENCODING); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required of every Java platform, so this wrap is not expected to be
            // reached.
            throw new RuntimeException(e);
        }
    }
}
