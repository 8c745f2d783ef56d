/*
 * Static helpers for client code: looking up client libraries from an item's repository,
 * defaulting progress monitors, casting or adapting objects, copying and closing streams, and
 * turning link references into absolute URIs or item handles. The reference helpers share one
 * order for choosing a repository URI: first the referenced item's repository, then the repository
 * part of a URI reference, then the link's repository, and last the URI the caller supplies.
 * Exceptions caught along the way are ignored and lead to a null or unchanged result instead of an
 * error.
 */
package com.ibm.team.workitem.client.internal.util;

import com.ibm.team.foundation.client.internal.util.ClientURIUtils;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.workitem.client.URIService;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

public class ClientUtils {
    /**
     * The handle's origin must be an ITeamRepository; the library is looked up on that repository
     * by its class.
     */
    public static <T> T getClientLibrary(IItemHandle itemHandle, Class<T> clientLibraryClass) {
        ITeamRepository teamRepository = (ITeamRepository) itemHandle.getOrigin();
        return (T) teamRepository.getClientLibrary(clientLibraryClass);
    }
    
    /**
     * Lets callers pass null and still use the returned monitor without checks.
     */
    public static IProgressMonitor getProgressMonitor(IProgressMonitor monitor) {
    	if (monitor != null) {
    		return monitor;
    	}
    	return new NullProgressMonitor();
    }
    
    /**
     * Returns the value itself when it is already of the class, otherwise asks an IAdaptable for
     * an adapter, and null in every other case. For example, an Integer asked for Number is
     * returned as is, while a String asked for Number gives null.
     */
    public static <T> T castObject(Object value, Class<T> clazz) {
        if (value == null) {
            return null;
        }
        if (clazz.isAssignableFrom(value.getClass())) {
            return clazz.cast(value);
        }
        if (value instanceof IAdaptable) {
            return (T) ((IAdaptable) value).getAdapter(clazz);
        }
        return null;
    }
    
	public static void copyStream(InputStream in, OutputStream out, IProgressMonitor monitor) throws IOException {
		// Work is reported in bytes, one call per chunk of up to 32000 bytes; neither stream is
		// closed here.
		final byte[] buffer = new byte[32000];
		int read = in.read(buffer);
		while(read > -1) {
			out.write(buffer, 0, read);
			monitor.worked(read);
			// Cancellation is checked after each chunk is written, so at most one more chunk is
			// written after the monitor is canceled.
			if (monitor.isCanceled()) {
				throw new OperationCanceledException();
			}
			read = in.read(buffer);
		}
	}
	
    /**
     * Close failures are swallowed, which suits finally blocks where a second exception would hide
     * the first.
     */
    public static void silentClose(Closeable closeable) {
        try
        {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // ignore
        }
    }

    public static URI createURI(String repositoryURIInContext, IReference ref) {
    	String repositoryURI = getRepositoryURI(repositoryURIInContext, ref);
        // Item references to auditable items become absolute item locations built against the
        // chosen repository URI, carrying the reference's extra info.
        if (ref.isItemReference() && ((IItemReference) ref).getReferencedItem() instanceof IAuditableHandle) {
            Location location = Location.itemLocation(((IItemReference) ref).getReferencedItem(), repositoryURI, ref.getExtraInfo(), null);
            return location.toAbsoluteUri();
        } else if (ref.isURIReference()) {
            URI uri = ((IURIReference) ref).getURI();
            // A relative URI is resolved against the repository URI and returned unchanged if that
            // fails; absolute URIs pass through as they are.
            if (!uri.isAbsolute() && repositoryURI != null) {
                try {
                    Location location = Location.location(uri);
                    location = Location.location(location, repositoryURI, null);
                    uri = location.toAbsoluteUri();
				} catch (TeamRepositoryException exception) {
					// Ignore error
				} catch (IllegalStateException exception) {
					// Ignore error
				}
            }
            return uri;
        }
        // Item references to non-auditable items, and any other kind of reference, give null.
        return null;
    }

    public static IItemHandle findItemHandle(String repositoryURIInContext, IReference ref) {

        // If link is an item reference and the item has an origin, clients are done
        IItemHandle itemHandle = null;
        if (ref.isItemReference()) {
            itemHandle = ((IItemReference) ref).getReferencedItem();
        } else if (ref.isURIReference()) {
        	try {
				// A URI reference is first made absolute with createURI and then resolved to a
				// handle; a failure leaves the handle null.
				itemHandle = URIService.resolveItemHandle(createURI(repositoryURIInContext, ref));
			} catch (TeamRepositoryException exception) {
				// Ignore error
			}
		}
        
        // If item handle did not have an origin, try to find one
        if (itemHandle != null && itemHandle.getOrigin() == null) {
            // Identify the repository URI in the context of this link
            // Lookup team repository by URI and assign it to the referenced item
            try {
            	String repositoryURI = getRepositoryURI(repositoryURIInContext, ref);
            	if (repositoryURI != null) {
	                ITeamRepository teamRepository = ClientURIUtils.findTeamRepository(new URI(repositoryURI));
	                if (teamRepository != null) {
	                    ((ItemHandle) itemHandle).setOrigin(teamRepository);
	                }
            	}
            } catch (URISyntaxException exception) {
                // ignore
            }
            // A handle whose repository still cannot be found is dropped, so callers get either a
            // handle with an origin or null.
            if (itemHandle.getOrigin() == null) {
                itemHandle = null;
            }
        }
        return itemHandle;
    }

	private static String getRepositoryURI(String repositoryURIInContext, IReference ref) {
    	// Identify the repository URI in the context of this link
    	String repositoryURI = getRepositoryURI(ref);
    	// An empty string counts as missing, both for the reference's own URI and for the context
    	// URI.
    	if (repositoryURI == null || repositoryURI.length() == 0) {
    		repositoryURI = repositoryURIInContext;
    	}
    	if (repositoryURI == null || repositoryURI.length() == 0) {
    		return null;
    	}
    	return repositoryURI;
	}

	private static String getRepositoryURI(IReference ref) {
		// If link is an item reference and the item has an origin, clients are done
        if (ref.isItemReference()) {
            IItemHandle itemHandle = ((IItemReference) ref).getReferencedItem();
            // An item reference yields a URI only when its handle already has a repository origin.
            if (itemHandle.getOrigin() instanceof ITeamRepository) {
            	return ((ITeamRepository) itemHandle.getOrigin()).getRepositoryURI();
            }
        }

        if (ref.isURIReference()) {
            try {
				URI uri = ((IURIReference) ref).getURI();
				Location location = Location.location(uri);
				String repoUri = location.getRepoUri();
				// An empty repository part in the location falls through to the link's origin.
				if (repoUri != null && repoUri.length() != 0) {
					return repoUri;
				}
			} catch (TeamRepositoryException exception) {
				// Ignore error
			} catch (IllegalArgumentException exception) {
				// Ignore error
			}
        }

        ILink link = ref.getLink();
        if (link != null) {
	        if (link.getOrigin() instanceof ITeamRepository) {
	        	return ((ITeamRepository) link.getOrigin()).getRepositoryURI();
	        }
        }
        
        return null;
	}

}
