// Stand-in for the work item common model: item URIs (by id, by number: resource/itemName/TYPE/N, fragment = path inside the item).
package com.ibm.team.workitem.common.model;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.internal.util.WorkItemQueries;

public class ItemURI {

    private static final String ITEM_NAME = "resource/itemName/"; //$NON-NLS-1$

    private ItemURI() {
    }

    /** The URI of an item, or of an object inside an item (its property path as fragment); null for anything else. */
    public static URI generateAuditableURI(String repositoryURI, Object object) {
        if (object instanceof IItemHandle) {
            return generateAuditableURI(repositoryURI, (IItemHandle) object);
        }
        StringBuilder path = new StringBuilder();
        Object current = object;
        while (current instanceof EObject && !(current instanceof IItemHandle)) {
            EObject eObject = (EObject) current;
            EStructuralFeature feature = eObject.eContainingFeature();
            if (feature == null) {
                return null;
            }
            String segment = feature.getName();
            if (feature.isMany()) {
                segment += "/" + ((List<?>) eObject.eContainer().eGet(feature)).indexOf(eObject); //$NON-NLS-1$
            }
            path.insert(0, path.length() > 0 ? segment + "/" : segment); //$NON-NLS-1$
            current = eObject.eContainer();
        }
        if (!(current instanceof IItemHandle)) {
            return null;
        }
        return URI.create(generateAuditableURI(repositoryURI, (IItemHandle) current) + "#" + path); //$NON-NLS-1$
    }

    public static URI generateAuditableURI(String repositoryURI, IItemHandle handle) {
        return Location.itemLocation(handle, repositoryURI).toAbsoluteUri();
    }

    public static URI createWorkItemURI(IAuditableCommon auditableCommon, int id) {
        return createItemNameURI(auditableCommon, IWorkItem.ITEM_TYPE, id);
    }

    public static URI createAttachmentURI(IAuditableCommon auditableCommon, int id) {
        return createItemNameURI(auditableCommon, IAttachment.ITEM_TYPE, id);
    }

    public static URI createWorkItemCommentURI(IAuditableCommon auditableCommon, int id, int commentIndex) {
        return URI.create(createWorkItemURI(auditableCommon, id) + "#" + IWorkItem.COMMENTS_PROPERTY + "/" + commentIndex); //$NON-NLS-1$ //$NON-NLS-2$
    }

    public static URI createWorkItemCommentURI(IAuditableCommon auditableCommon, IWorkItemHandle workItem, int commentIndex) {
        return URI.create(generateAuditableURI(auditableCommon.getRepositoryURI(), workItem) + "#" + IWorkItem.COMMENTS_PROPERTY + "/" + commentIndex); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private static URI createItemNameURI(IAuditableCommon auditableCommon, IItemType itemType, int id) {
        String repositoryURI = auditableCommon.getRepositoryURI();
        return URI.create((repositoryURI.endsWith("/") ? repositoryURI : repositoryURI + "/") + ITEM_NAME + itemType.getNamespaceURI() + "." //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                + itemType.getName() + "/" + id); //$NON-NLS-1$
    }

    public static IItemType findItemType(URI uri) {
        String[] itemName = getItemNameParts(uri);
        if (itemName != null) {
            return getItemType(itemName[0]);
        }
        try {
            return Location.location(uri).getItemType();
        } catch (TeamRepositoryException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The handle of a work item or attachment URI by number; null for other URIs. */
    public static IItemHandle resolveItemHandle(IAuditableCommon auditableCommon, URI uri) throws TeamRepositoryException {
        String[] itemName = getItemNameParts(uri);
        if (itemName == null || getItemType(itemName[0]) == null) {
            return null;
        }
        IItemType itemType = getItemType(itemName[0]);
        Integer number;
        try {
            number = Integer.valueOf(itemName[1]);
        } catch (NumberFormatException e) {
            return null;
        }
        // the items of the type the server lists, looked up by their numbers
        List<IAuditableHandle> handles = WorkItemQueries.all(auditableCommon, itemType).toList(null);
        List<IAuditable> items = auditableCommon.resolveAuditables(handles, ItemProfile.createProfile(itemType, "id"), null); //$NON-NLS-1$
        for (int i = 0; i < items.size(); i++) {
            EObject item = (EObject) items.get(i);
            if (item != null && number.equals(item.eGet(item.eClass().getEStructuralFeature("id")))) { //$NON-NLS-1$
                return handles.get(i);
            }
        }
        return null;
    }

    /** The handle of an item location URI; null for other URIs. */
    public static IItemHandle resolveLocation(IAuditableCommon auditableCommon, URI uri) throws TeamRepositoryException {
        Location location;
        UUID itemId;
        try {
            location = Location.location(uri);
            itemId = location.getItemId();
        } catch (IllegalArgumentException e) {
            return null;
        }
        IItemType itemType = location.getItemType();
        if (itemType == null || itemId == null) {
            return null;
        }
        return itemType.isAuditable() ? auditableCommon.createAuditableHandle(itemType, itemId, null)
                : itemType.createItemHandle(auditableCommon.getOrigin(), itemId, null);
    }

    /** The decoded value of the key in a query string "k1=v1&k2=v2"; null if it has none. */
    public static String getValue(String query, String key) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) { //$NON-NLS-1$
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            if (name.equals(key)) {
                return equals < 0 ? "" : decode(pair.substring(equals + 1)); //$NON-NLS-1$
            }
        }
        return null;
    }

    private static String[] getItemNameParts(URI uri) {
        String path = uri.getSchemeSpecificPart();
        path = path.indexOf('?') < 0 ? path : path.substring(0, path.indexOf('?'));
        int index = path.indexOf(ITEM_NAME);
        if (index < 0) {
            return null;
        }
        String[] parts = path.substring(index + ITEM_NAME.length()).split("/"); //$NON-NLS-1$
        return parts.length == 2 ? parts : null;
    }

    private static IItemType getItemType(String qualifiedName) {
        int dot = qualifiedName.lastIndexOf('.');
        return dot < 0 ? null : IItemType.IRegistry.INSTANCE.getItemType(qualifiedName.substring(dot + 1), qualifiedName.substring(0, dot));
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8"); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
