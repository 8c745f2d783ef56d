/*
 * Caches images fetched through IWorkItemClient as files in a folder under the configuration area,
 * or under the JVM temp directory when the platform is not running, and returns file URLs to them.
 * Each remote URI maps to a file named from its host, a hash of its path (plus query for decorated
 * requests) and its cleaned last path segment. A download goes to a uniquely named temp file first
 * and is renamed into place under a class-wide lock, so concurrent resolutions of one image end
 * with a single cache file.
 */
package com.ibm.team.workitem.client.internal.util;

import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.TeamContent;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.client.IWorkItemClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.ConfigurationScope;

/**
 * Caches remote images in a local folder.
 */
public class RemoteImages {

    /**
     * Never fetches; it looks only for the undecorated cache file and returns null when that file
     * is absent.
     */
    public static URL getCachedImageContentServiceURL(URI remoteURL) throws MalformedURLException {
        File cache = getLocalFile(remoteURL, false);
        return cache.exists() ? cache.toURI().toURL() : null;
    }

    public static URL resolveImageContent(IWorkItemClient client, URI remoteURL, IProgressMonitor monitor)
            throws TeamRepositoryException, MalformedURLException {
        return resolveImageContent(client,remoteURL,false,monitor);
    }

    public static URL resolveImageContent(IWorkItemClient client, URI remoteURL, boolean getDecoratedFlag, IProgressMonitor monitor)
        throws TeamRepositoryException, MalformedURLException {
        return doResolveImageContent(client, remoteURL, getDecoratedFlag, monitor);
    }
    
    private static URL doResolveImageContent(IWorkItemClient client, URI remoteURL, boolean getDecoratedFlag, IProgressMonitor monitor)
            throws TeamRepositoryException, MalformedURLException {

        File cache = getLocalFile(remoteURL, getDecoratedFlag);
        if (!cache.exists()) {
            // Only reached on a cache miss. A cached file is reused without contacting the server.
            TeamContent content = client.getImageContent(remoteURL, getDecoratedFlag, monitor);
            if (content == null) {
                cache.delete();
                throw new ItemNotFoundException(NLS.bind(
                    "Image not found: {0}", remoteURL.toString())); //$NON-NLS-1$
            }
            // The temp file lives in the same root folder as the cache, so the later rename stays
            // within one directory.
            File temp = createTempFile("remoteImage");
            try {
                FileOutputStream sout = null;
                InputStream stream = content.getInputStream();
                try {
                    sout = new FileOutputStream(temp);
                    copyStream(stream, sout);
                } finally {
                    if (sout != null)
                        sout.close();
                    if (stream != null)
                        stream.close();
                }
            } catch (IOException e) {
                temp.delete();
                throw new TeamRepositoryException("Could not stream image", e); //$NON-NLS-1$
            }
            synchronized (RemoteImages.class) {
                // Checked again under the lock because another thread may have cached the same
                // image meanwhile; its file is kept and this copy is dropped.
                if (!cache.exists()) {
                    if (!temp.renameTo(cache))
                        throw new TeamRepositoryException(
                            NLS.bind(
                                "Could not create {0}", cache.getPath())); //$NON-NLS-1$
                } else {
                    temp.delete();
                }
            }
        }
        return cache.toURI().toURL();
    }
    
    private static File createTempFile(String prefix) {
        IPath localPath = getRootURL().append(prefix + UUID.generate().getUuidValue() + ".tmp"); //$NON-NLS-1$
        return new File(localPath.toOSString());
    }

    /**
     * Return the file where this image should live. If the URI contains a query
     * string, it is a decorated file - but we still want an "undecorated" file
     * as well in order to be able to send the non-decorated image when
     * necessary
     * 
     * @param remoteURL
     * @param getDecoratedFlag
     * @return
     */
    private static File getLocalFile(URI remoteURL, boolean getDecoratedFlag) {
        Path rpath = new Path(remoteURL.getPath());
        String folder;
        // Decorated requests with a query get their own folder key. For host "h", path
        // "/img/a.gif" and query "x=1", the folder key is "h" plus the hash of "/img/a.gifx=1";
        // otherwise it is the hash of "/img/a.gif" alone.
        if(getDecoratedFlag && remoteURL.getQuery() != null) {
            folder =
                remoteURL.getHost() +
                Integer.toString((remoteURL.getPath() + remoteURL.getQuery()).hashCode());
        } else {
            folder =
                remoteURL.getHost() +
                Integer.toString(remoteURL.getPath().hashCode());
        }
        // Characters other than word characters and dots become underscores, e.g. "my icon-1.gif"
        // becomes "my_icon_1.gif".
        String name = rpath.lastSegment().replaceAll("[^\\w\\.]", "_"); //$NON-NLS-1$ //$NON-NLS-2$
        String filepath = getFilePathFromConfigArea(folder, name).toOSString();
        // decorated images are cached with a .png extension
        if(getDecoratedFlag && remoteURL.getQuery() != null) {
            // The replace applies to the whole path string, so any ".gif" in it is changed, not
            // only the extension.
            filepath = filepath.replace(".gif", ".png");
        }
        return new File(filepath);
    }
    
    private static IPath getFilePathFromConfigArea(String folder, String name) {
        return getRootURL().append(folder + "_" + name); //$NON-NLS-1$
    }

    /**
     * Creates the root folder with mkdir when it is missing, which makes only the last path level.
     */
    public static IPath getRootURL() {
        IPath rootPath = getRootPath();
        rootPath = rootPath.append("com.ibm.team.workitem.client.remoteImages"); //$NON-NLS-1$
        File rootFile = new File(rootPath.toOSString());
        if (!rootFile.exists())
            rootFile.mkdir();
        return rootPath;
    }

    private static IPath getRootPath() {
        if (Platform.isRunning()) {
            ConfigurationScope s = new ConfigurationScope();
            return s.getLocation();
        }
        String path = System.getProperty("java.io.tmpdir"); //$NON-NLS-1$
        return Path.fromOSString(path);
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. The caller closes both streams.
     */
    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read = 0;
        while (true) {
            read = in.read(buffer);
            if (read == -1)
                return;
            out.write(buffer, 0, read);
        }
    }

}
