// Stand-in for the repository common layer: repository locations (repository root + relative path, e.g. resource/itemOid/TYPE/ID).
package com.ibm.team.repository.common;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

public final class Location {
    private static final String ITEM_OID = "resource/itemOid/"; //$NON-NLS-1$
    private static final List<String> ROOT_SEGMENTS = Arrays.asList("resource", "service", "web"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    private final String fRepoUri;
    private final String fPath;
    private final String fQuery;

    private Location(String repoUri, String path, String query) {
        fRepoUri = repoUri == null ? null : repoUri.endsWith("/") ? repoUri : repoUri + "/"; //$NON-NLS-1$ //$NON-NLS-2$
        fPath = path.startsWith("/") ? path.substring(1) : path; //$NON-NLS-1$
        fQuery = query == null ? "" : query; //$NON-NLS-1$
    }

    public static Location itemLocation(IItemHandle item, String repositoryUri) {
        return itemLocation(item, repositoryUri, null, null);
    }

    public static Location itemLocation(IItemHandle item, String repositoryUri, String extraInfo, String query) {
        IItemType type = item.getItemType();
        String path = ITEM_OID + encode(type.getNamespaceURI() + "." + type.getName()) + "/" + item.getItemId().getUuidValue(); //$NON-NLS-1$ //$NON-NLS-2$
        String q = query == null ? "" : query; //$NON-NLS-1$
        if (extraInfo != null && extraInfo.length() > 0) {
            q = (q.length() > 0 ? q + "&" : "") + "extraInfo=" + encode(extraInfo); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        return new Location(repositoryUri, path, q);
    }

    // Absolute URIs may be hierarchical (https://host/ccm/resource/...) or opaque (local:name/resource/...).
    public static Location location(URI uri) throws TeamRepositoryException {
        if (!uri.isAbsolute()) {
            return new Location(null, uri.getRawPath() == null ? "" : uri.getRawPath(), uri.getRawQuery()); //$NON-NLS-1$
        }
        String part = uri.getRawSchemeSpecificPart();
        int query = part.indexOf('?');
        String[] segments = (query < 0 ? part : part.substring(0, query)).split("/", -1); //$NON-NLS-1$
        for (int i = 1; i < segments.length; i++) {
            if (ROOT_SEGMENTS.contains(segments[i]) && segments[i - 1].length() > 0) {
                String root = uri.getScheme() + ":" + String.join("/", Arrays.asList(segments).subList(0, i)); //$NON-NLS-1$ //$NON-NLS-2$
                String rest = String.join("/", Arrays.asList(segments).subList(i, segments.length)); //$NON-NLS-1$
                return new Location(root, rest, query < 0 ? null : part.substring(query + 1));
            }
        }
        throw new TeamRepositoryException("Not a repository location: " + uri); //$NON-NLS-1$
    }

    public static Location location(Location relative, String repositoryUri, String query) {
        return new Location(relative.fRepoUri != null ? relative.fRepoUri : repositoryUri, relative.fPath,
                query != null ? query : relative.fQuery);
    }

    public String getRepoUri() {
        return fRepoUri;
    }

    public String getQueryString() {
        return fQuery;
    }

    public IItemType getItemType() {
        String[] parts = itemParts();
        if (parts == null) {
            return null;
        }
        String typeId = decode(parts[0]);
        int dot = typeId.lastIndexOf('.');
        return dot < 0 ? null : IItemType.IRegistry.INSTANCE.getItemType(typeId.substring(dot + 1), typeId.substring(0, dot));
    }

    public UUID getItemId() {
        String[] parts = itemParts();
        return parts == null ? null : UUID.valueOf(parts[1]);
    }

    private String[] itemParts() {
        if (!fPath.startsWith(ITEM_OID)) {
            return null;
        }
        String[] parts = fPath.substring(ITEM_OID.length()).split("/"); //$NON-NLS-1$
        return parts.length >= 2 ? parts : null;
    }

    public URI toRelativeUri() {
        return URI.create(fPath + (fQuery.length() > 0 ? "?" + fQuery : "")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public URI toAbsoluteUri() {
        if (fRepoUri == null) {
            throw new IllegalStateException("Relative location has no repository: " + fPath); //$NON-NLS-1$
        }
        return URI.create(fRepoUri + toRelativeUri());
    }

    @Override
    public String toString() {
        return (fRepoUri == null ? "" : fRepoUri) + toRelativeUri(); //$NON-NLS-1$
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8"); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
