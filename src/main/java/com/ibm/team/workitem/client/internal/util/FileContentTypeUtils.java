package com.ibm.team.workitem.client.internal.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.content.IContentDescription;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.content.IContentTypeManager;

/**
 * Provide regular access to content-type machinery
 */
public class FileContentTypeUtils {
    /**
     * Get the content type for the specified file
     * 
     * @param file
     * @return
     * @throws CoreException
     *             if the file does not exist, or if there is an error reading
     *             its content
     */
    public static IContentType getContentType(File file) throws CoreException {
        // Without a running platform there is no content type manager, so null is returned instead
        // of throwing.
        if (!Platform.isRunning()) {
            return null;
        }
        InputStream stream = null;
        try {
            stream = new FileInputStream(file);
            IContentTypeManager manager = Platform.getContentTypeManager();
            // The manager reads the stream's leading bytes and also uses the file name, so both
            // must describe the same file.
            return manager.findContentTypeFor(stream, file.getName());
        } catch (IOException x) {
            // A missing file surfaces here as FileNotFoundException, an IOException, and is
            // reported as CoreException.
            throw new CoreException(new Status(
                IStatus.ERROR, "com.ibm.team.workitem.client", IStatus.ERROR, //$NON-NLS-1$
                Messages.InternalContentTypeUtils_EXCEPTION_READING_EXTERNAL_FILE, x));
        } finally {
            if (stream != null) {
                try {
                    // A failure while closing is ignored so that it cannot replace the result or
                    // the original exception.
                    stream.close();
                } catch (IOException x) {
                    /* ignore */
                }
            }
        }
    }

    /**
     * Get the content description for the specified file
     * 
     * @param file
     * @return
     * @throws CoreException
     *             if the file does not exist, or if there is an error reading
     *             its content
     */
    public static IContentDescription getContentDescription(IFileStore file)
        throws CoreException {
        // Same fallback as getContentType: null when the platform is not running.
        if (!Platform.isRunning()) {
            return null;
        }
        InputStream stream = null;
        try {
            stream = file.openInputStream(EFS.NONE, null);
            IContentTypeManager manager = Platform.getContentTypeManager();
            // ALL asks for every optional property, such as charset and byte order mark, not just
            // the type.
            return manager.getDescriptionFor(stream, file.getName(), IContentDescription.ALL);
        } catch (IOException x) {
            throw new CoreException(new Status(
                IStatus.ERROR, "com.ibm.team.workitem.client", IStatus.ERROR, //$NON-NLS-1$
                Messages.InternalContentTypeUtils_EXCEPTION_READING_EXTERNAL_FILE, x));
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException x) {
                    /* ignore */
                }
            }
        }
    }
}
