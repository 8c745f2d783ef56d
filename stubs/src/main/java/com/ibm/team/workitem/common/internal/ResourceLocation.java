// Stand-in for the work item common layer: the URLs of the image content service.
package com.ibm.team.workitem.common.internal;

import java.net.URI;
import java.net.URL;

import com.ibm.team.workitem.common.internal.model.IImageContentService;

public class ResourceLocation {

    // An image content service URL is <repository>/service/<IImageContentService>/<path>.
    private static final String IMAGE_CONTENT_SERVICE_SEGMENT = "/service/" + IImageContentService.class.getName() + "/"; //$NON-NLS-1$ //$NON-NLS-2$

    public static boolean isImageContentServiceURL(URL url) {
        return url != null && url.getPath() != null && url.getPath().contains(IMAGE_CONTENT_SERVICE_SEGMENT);
    }

    public static String getImageContentServicePath(URI uri) {
        String path = uri.getRawPath();
        int index = path == null ? -1 : path.indexOf(IMAGE_CONTENT_SERVICE_SEGMENT);
        String result = index < 0 ? path : path.substring(index + IMAGE_CONTENT_SERVICE_SEGMENT.length());
        return uri.getRawQuery() != null ? result + '?' + uri.getRawQuery() : result;
    }
}
