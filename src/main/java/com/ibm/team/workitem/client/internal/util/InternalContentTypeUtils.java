/*
 * Detects Eclipse content types for local files and file-store files, and maps file names and
 * content types to MIME types, file extensions and charsets. The public getMIMEType methods check
 * a fixed list of image and HTML extensions first, then walk a content type's base-type chain
 * looking for the platform text or XML type, and fall back to "application/unknown". getCharSet
 * answers only for MIME types starting with "text". Both content lookups return null when the
 * Eclipse platform is not running, and they wrap read failures in a CoreException.
 */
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

public class InternalContentTypeUtils {

    /**
     * Opens the file and lets the content type manager inspect its bytes and name. The stream is
     * closed in finally, and a missing or unreadable file surfaces as a CoreException rather than
     * an IOException.
     */
    public static IContentType getContentType(File file) throws CoreException {
        if(!Platform.isRunning()) {
            return null;
        }
        
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            return Platform.getContentTypeManager().findContentTypeFor(inputStream, file.getName());
        } catch(IOException e) {
            throw new CoreException(new Status(IStatus.ERROR, "com.ibm.team.workitem.client", IStatus.ERROR, Messages.InternalContentTypeUtils_EXCEPTION_READING_EXTERNAL_FILE, e)); //$NON-NLS-1$
        } finally {
            if(inputStream != null) {
                try {
                    // A failed close is ignored because the result has already been computed or an
                    // exception is already on its way.
                    inputStream.close();
                } catch(IOException e) {
                    // ignore
                }
            }
        }
        
    }

    public static IContentDescription getContentDescription(IFileStore file) throws CoreException {
        if(!Platform.isRunning()) {
            return null;
        }
        
        InputStream inputStream = null;
        try {
            inputStream = file.openInputStream(EFS.NONE, null);
            // Asking for ALL properties lets the returned description carry a charset, which
            // getCharSet reads.
            return Platform.getContentTypeManager().getDescriptionFor(inputStream, file.getName(), IContentDescription.ALL);
        } catch(IOException e) {
            throw new CoreException(new Status(IStatus.ERROR, "com.ibm.team.workitem.client", IStatus.ERROR, Messages.InternalContentTypeUtils_EXCEPTION_READING_EXTERNAL_FILE, e)); //$NON-NLS-1$
        } finally {
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch(IOException e) {
                    // ignore
                }
            }
        }
    }

    public static String getMIMEType(String filename, IContentDescription contentDescription) {
        if (contentDescription == null) {
            return getMIMEType(filename);
        }
        return getMIMEType(filename, contentDescription.getContentType());
    }

    /**
     * The file name wins over the content type: "a.png" gives "image/png" even when the detected
     * type is text.
     */
    public static String getMIMEType(String filename, IContentType contentType) {
        String mimeType = internalGetMIMEType(filename);
        if (mimeType != null) {
            return mimeType;
        }
        return internalGetMIMEType(filename, contentType);
    }
    // Walks up the base types until a text or xml type is found
    private static String internalGetMIMEType(String filename, IContentType contentType) {
        // At the root of the chain getBaseType returns null, so a type with no text or XML
        // ancestor ends here with the name lookup, usually giving "application/unknown".
        if (contentType == null) {
            return getMIMEType(filename);
        }
        if ("org.eclipse.core.runtime.text".equals(contentType.getId())) { //$NON-NLS-1$
            return "text/plain"; //$NON-NLS-1$
        }
        if ("org.eclipse.core.runtime.xml".equals(contentType.getId())) { //$NON-NLS-1$
            return "text/xml"; //$NON-NLS-1$
        }
        return internalGetMIMEType(filename, contentType.getBaseType());
    }

    private static String getMIMEType(String filename) {
        String mimeType = internalGetMIMEType(filename);
        if (mimeType != null) {
            return mimeType;
        }
        return "application/unknown"; //$NON-NLS-1$
    }

    private static String internalGetMIMEType(String filename) {
        if (filename == null) {
            return null;
        }
        // Lowercasing lets "PHOTO.JPG" match ".jpg".
        filename = filename.toLowerCase();
        if (filename.endsWith(".jpg") || filename.endsWith(".jpeg")) { //$NON-NLS-1$//$NON-NLS-2$
            return "image/jpeg"; //$NON-NLS-1$
        } else if (filename.endsWith(".gif")) { //$NON-NLS-1$
            return "image/gif"; //$NON-NLS-1$
        } else if (filename.endsWith(".png")) { //$NON-NLS-1$
            return "image/png"; //$NON-NLS-1$
        } else if (filename.endsWith(".html") || filename.endsWith(".htm")) { //$NON-NLS-1$ //$NON-NLS-2$
            return "text/html"; //$NON-NLS-1$
        }
        return null;
    }

    public static String guessFileExtension(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        if ("text/plain".equals(mimeType)) { //$NON-NLS-1$
            return "txt"; //$NON-NLS-1$
        }
        final int lastSlash = mimeType.lastIndexOf('/');
        // "image/png" gives "png". A string with no slash, or one ending in a slash such as
        // "text/", gives null. "text/plain" is mapped to "txt" above instead of "plain".
        if (lastSlash != -1 && lastSlash != mimeType.length() - 1) {
            return mimeType.substring(lastSlash + 1);
        }
        return null;
    }

    private static boolean isTextType(String mimeType) {
        // Trimming and lowercasing make " Text/HTML" count as text. The prefix test also accepts
        // any string that starts with "text".
        return mimeType != null && mimeType.trim().toLowerCase().startsWith("text"); //$NON-NLS-1$
    }

    public static String getCharSet(IContentDescription contentDescription, String mimeType) {
        if (!isTextType(mimeType)) {
            return null;
        }
        String charset = null;
        if (contentDescription != null) {
            charset = contentDescription.getCharset();
        }
        // The fallback order is the description's charset, then the JVM "file.encoding" property,
        // then "UTF-8". An empty string is treated the same as null at each step.
        if (charset == null || charset.length() == 0) {
            charset = System.getProperty("file.encoding"); //$NON-NLS-1$
        }
        if (charset == null || charset.length() == 0) {
            charset = "UTF-8"; //$NON-NLS-1$
        }
        return charset;
    }

}
