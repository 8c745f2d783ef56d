// Stand-in for the team server: the work item history service (the changes between the stored states of a work item, and its link changes).
package com.ibm.team.server;

import java.sql.Timestamp;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.rtc.common.configuration.IComponentConfiguration;
import com.ibm.team.rtc.common.configuration.IComponentConfigurationService;
import com.ibm.team.workitem.common.internal.IWorkItemHistoryService;
import com.ibm.team.workitem.common.internal.PropertyUtil;
import com.ibm.team.workitem.common.internal.EmbeddedDateUtils;
import com.ibm.team.workitem.common.internal.rcp.dto.ChangeLogDTO;
import com.ibm.team.workitem.common.internal.rcp.dto.RcpFactory;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.Identifier;

public class WorkItemHistoryService implements IWorkItemHistoryService {
    // attributes every save changes
    private static final List<String> BOOKKEEPING = Arrays.asList(IItem.MODIFIED_PROPERTY, IItem.MODIFIED_BY_PROPERTY);

    private final Server fServer;
    // the link changes in the order they were made: the link, whether it was added, when, by whom
    private final List<Object[]> fLinkChanges = new ArrayList<Object[]>();

    public WorkItemHistoryService(Server server) {
        fServer = server;
    }

    // called by the work item service, holding the server's lock as the history computation does
    void linkChanged(ILink link, boolean added) {
        synchronized (fServer) {
            fLinkChanges.add(new Object[] { link, added, new Timestamp(System.currentTimeMillis()), fServer.currentUser() });
        }
    }

    /**
     * configContext is ignored in this stub, so the history is the same in every configuration,
     * unlike the team server, which computes it in the given configuration context.
     */
    public ChangeLogDTO[] computeHistoryWithConfigContext2(IWorkItemHandle workItem, boolean includeLinkHistory, String configContext)
            throws ItemNotFoundException {
        synchronized (fServer) {
            return history(workItem, null, includeLinkHistory);
        }
    }

    public ChangeLogDTO[] computePartialHistory(IWorkItemHandle workItem, UUID from) throws ItemNotFoundException {
        synchronized (fServer) {
            // the partial history comes with its dates already written out
            ChangeLogDTO[] result = history(workItem, from, false);
            for (ChangeLogDTO changeLog : result)
                changeLog.setHtmlContent(EmbeddedDateUtils.resolveEmbeddedDates(changeLog.getHtmlContent()));
            return result;
        }
    }

    // the server setting enableAutoLinkArchiving of the work item component
    public boolean isAutoLinkArchivingEnabled() {
        IComponentConfiguration configuration = ((IComponentConfigurationService) fServer.getService(IComponentConfigurationService.class))
                .getConfiguration("com.ibm.team.workitem"); //$NON-NLS-1$
        return configuration != null && configuration.getConfiguration("enableAutoLinkArchiving") != null //$NON-NLS-1$
                && Boolean.parseBoolean(configuration.getConfiguration("enableAutoLinkArchiving").getValue()); //$NON-NLS-1$
    }

    // One entry per state (from the given one on), listing the attributes changed from the state before; link changes are
    // entries of their own; entries in time order.
    private ChangeLogDTO[] history(IWorkItemHandle workItem, UUID from, boolean includeLinks) throws ItemNotFoundException {
        LinkedList<IWorkItem> states = new LinkedList<IWorkItem>();
        for (IItem state = fServer.fetchCurrent(workItem.getItemId(), null); state != null; state = ((Auditable) state).getPredecessor() == null ? null
                : fServer.fetchState(state.getItemId(), ((Auditable) state).getPredecessor(), null)) {
            states.addFirst((IWorkItem) state);
        }
        int first = from == null ? 0 : fServer.stateIndex(workItem.getItemId(), from);
        if (states.isEmpty() || first < 0) {
            throw new ItemNotFoundException("The server does not have the work item (state) " + workItem.getItemId() + " " + from); //$NON-NLS-1$ //$NON-NLS-2$
        }
        List<IAttribute> attributes = new ArrayList<IAttribute>();
        for (IItem attribute : fServer.fetchAll(IAttribute.ITEM_TYPE, null)) {
            if (((IAttribute) attribute).getProjectArea().sameItemId(states.getFirst().getProjectArea())
                    && !BOOKKEEPING.contains(((IAttribute) attribute).getIdentifier())) {
                attributes.add((IAttribute) attribute);
            }
        }
        List<Map.Entry<Long, String>> entries = new ArrayList<Map.Entry<Long, String>>();
        for (int i = first; i < states.size(); i++) {
            IWorkItem state = states.get(i);
            StringBuilder html = new StringBuilder(header(state.getModifiedBy(), state.getModified())).append(i == 0 ? "Created<ul>" : "<ul>"); //$NON-NLS-1$ //$NON-NLS-2$
            for (IAttribute attribute : i == 0 ? new ArrayList<IAttribute>() : attributes) {
                Object before = states.get(i - 1).getValue(attribute);
                Object after = state.getValue(attribute);
                if (before instanceof EObject && after instanceof EObject ? !EcoreUtil.equals((EObject) before, (EObject) after) : !Objects.equals(before, after)) {
                    html.append("<li>").append(text(PropertyUtil.get(attribute, "displayName"))).append(": ").append(text(before)) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            .append(" &rarr; ").append(text(after)).append("</li>"); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            entries.add(new SimpleEntry<Long, String>(state.getModified().getTime(), html.append("</ul>").toString())); //$NON-NLS-1$
        }
        for (Object[] change : includeLinks ? fLinkChanges : new ArrayList<Object[]>()) {
            ILink link = (ILink) change[0];
            IReference other = refersTo(link.getSourceRef(), workItem) ? link.getTargetRef() : refersTo(link.getTargetRef(), workItem) ? link.getSourceRef() : null;
            if (other != null) {
                entries.add(new SimpleEntry<Long, String>(((Date) change[2]).getTime(), header((IContributorHandle) change[3], (Date) change[2])
                        + ((Boolean) change[1] ? "Added" : "Removed") + " link " + link.getLinkTypeId() + ": " + text(other.resolve()))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            }
        }
        entries.sort(Map.Entry.comparingByKey());
        ChangeLogDTO[] result = new ChangeLogDTO[entries.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = RcpFactory.eINSTANCE.createChangeLogDTO();
            result[i].setHtmlContent(entries.get(i).getValue());
        }
        return result;
    }

    private static boolean refersTo(IReference reference, IItemHandle item) {
        return reference.isItemReference() && item.sameItemId(((IItemReference) reference).getReferencedItem());
    }

    private String header(IContributorHandle author, Date when) {
        return "<b>" + text(author) + "</b> {date:" + when.getTime() + "}<br/>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    // a value as HTML: contributors by name, work items by number, dates as embedded date markers, items the server does not have
    // (as the unassigned user) as none
    private String text(Object value) {
        if (value == null) {
            return "None"; //$NON-NLS-1$
        }
        if (value instanceof List) {
            List<String> texts = new ArrayList<String>();
            for (Object element : (List<?>) value) {
                texts.add(text(element));
            }
            return String.join(", ", texts); //$NON-NLS-1$
        }
        if (value instanceof XMLString) {
            return ((XMLString) value).getXMLText();
        }
        if (value instanceof Date) {
            return "{date:" + ((Date) value).getTime() + "}"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (value instanceof IItemHandle) {
            IItem item = fServer.fetchCurrent(((IItemHandle) value).getItemId(), null);
            value = item instanceof IContributor ? ((IContributor) item).getName() : item instanceof IWorkItem ? ((IWorkItem) item).getId()
                    : item != null ? item.getItemId().getUuidValue() : "None"; //$NON-NLS-1$
        }
        return XMLString.createFromPlainText(value instanceof Identifier ? ((Identifier<?>) value).getStringIdentifier() : String.valueOf(value)).getXMLText();
    }
}
