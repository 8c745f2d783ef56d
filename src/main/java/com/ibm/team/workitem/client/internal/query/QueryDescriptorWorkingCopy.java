/*
 * Keeps an editable copy of one query descriptor, plus an editable statement built from its
 * expression, and tracks whether it is dirty. The manager constructs it, calls initialize to build
 * the statement, and then calls connect. The first connect attaches the inner ChangeNotifier to
 * query-deleted events, to the descriptor's EMF adapters and to the statement; the matching last
 * disconnect detaches it. Real attribute changes, expression or statement changes, and deletion of
 * the same query mark the copy dirty and reach listeners as WorkingCopyChangeEvent. save and
 * saveCopy hold these events in a queue while they run and release them at the end.
 */
package com.ibm.team.workitem.client.internal.query;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.client.ClientEvaluationContext;
import com.ibm.team.workitem.client.IAuditableClient;
import com.ibm.team.workitem.client.IQueryClient;
import com.ibm.team.workitem.client.IQueryListener;
import com.ibm.team.workitem.client.QueryChangeEvent;
import com.ibm.team.workitem.client.internal.util.ClientUtils;
import com.ibm.team.workitem.client.query.IQueryDescriptorWorkingCopy;
import com.ibm.team.workitem.client.query.IWorkingCopyListener;
import com.ibm.team.workitem.client.query.WorkingCopyChangeEvent;
import com.ibm.team.workitem.common.expression.Expression;
import com.ibm.team.workitem.common.expression.ExpressionChangeEvent;
import com.ibm.team.workitem.common.expression.IExpressionListener;
import com.ibm.team.workitem.common.expression.Statement;
import com.ibm.team.workitem.common.expression.StatementChangeEvent;
import com.ibm.team.workitem.common.internal.expression.EditableStatement;
import com.ibm.team.workitem.common.internal.query.util.QueryUtils;
import com.ibm.team.workitem.common.internal.util.EMFHelper;
import com.ibm.team.workitem.common.internal.util.EMFListener;
import com.ibm.team.workitem.common.query.IAssociation;
import com.ibm.team.workitem.common.query.IAssociations;
import com.ibm.team.workitem.common.query.IQueryDescriptor;
import com.ibm.team.workitem.common.query.IQueryDescriptorHandle;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

public class QueryDescriptorWorkingCopy implements IQueryDescriptorWorkingCopy {

    /**
     * The descriptor under edit. It is the given descriptor when that is a new item, otherwise
     * that descriptor's working copy. It never changes after construction.
     */
    private final IQueryDescriptor fQueryDescriptor;
    private final ChangeNotifier fChangeNotifier;

    /**
     * The last known server state. It is null for a new item until the first save, and save and
     * refresh replace it.
     */
    private IQueryDescriptor fSharedItem;
    /**
     * Null until initialize runs. connect and disconnect assert it is set, and refresh and save
     * dereference it, so initialize must come first.
     */
    private EditableStatement fEditableStatement;
    /**
     * Counts connect calls not yet matched by disconnect. Listeners are attached while the count
     * is above zero.
     */
    private int fReferenceCount;
    /**
     * Starts true for a new item. Every notified change sets it to true, and only a successful
     * save clears it.
     */
    private boolean fIsDirty;

    /**
     * A single listener object registered with the query client, with the descriptor's EMF
     * adapters and with the editable statement. It turns each source's notifications into
     * WorkingCopyChangeEvent and sends them to the registered working-copy listeners.
     */
    private class ChangeNotifier extends EMFListener implements IQueryListener, IExpressionListener {

        private final ListenerList fListeners = new ListenerList();

        /**
         * Set only between startQueuing and stopQueuing. While it is set, notifyChanged buffers
         * events instead of delivering them.
         */
        private LinkedList<WorkingCopyChangeEvent> fQueue;

        public void addListener(IWorkingCopyListener listener) {
            fListeners.add(listener);
        }

        public void removeListener(IWorkingCopyListener listener) {
            fListeners.remove(listener);
        }

        public void startQueuing() {
            fQueue = new LinkedList<WorkingCopyChangeEvent>();
        }

        public void stopQueuing() {
            // Must follow startQueuing. The field is cleared before delivery, so events that
            // listeners cause while reacting are delivered directly instead of being added to the
            // queue being drained.
            LinkedList<WorkingCopyChangeEvent> queue = fQueue;
            fQueue = null;
            for (WorkingCopyChangeEvent event : queue)
                notifyListeners(event);
        }

        public void handleEvents(List events) {
            for (Object object : events) {
                QueryChangeEvent event = (QueryChangeEvent)object;
                // Events about other queries are ignored. Matching compares item ids, not object
                // identity.
                if (fQueryDescriptor.sameItemId(event.getQueryDescriptor()))
                    queryDescriptorChanged(event);
            }
        }

        @Override
        protected void featureChanged(Object notifier, EStructuralFeature feature, Object oldValue, Object newValue, int position) {
            // Drops EMF notifications whose value did not really change, so setting the same value
            // neither dirties the copy nor produces an event. The event carries the feature name.
            if (hasChanged(oldValue, newValue)) {
                WorkingCopyChangeEvent event = new WorkingCopyChangeEvent(QueryDescriptorWorkingCopy.this, WorkingCopyChangeEvent.EventType.QUERY_ATTRIBUTE_CHANGED,
                    feature.getName());
                notifyChanged(event);
            }
        }

        public void expressionChanged(ExpressionChangeEvent expressionEvent) {
            WorkingCopyChangeEvent event = new WorkingCopyChangeEvent(QueryDescriptorWorkingCopy.this, WorkingCopyChangeEvent.EventType.EXPRESSION_CHANGED, expressionEvent);
            notifyChanged(event);
        }

        public void statementChanged(StatementChangeEvent statementEvent) {
            WorkingCopyChangeEvent event = new WorkingCopyChangeEvent(QueryDescriptorWorkingCopy.this, WorkingCopyChangeEvent.EventType.STATEMENT_CHANGED, statementEvent);
            notifyChanged(event);
        }

        private void queryDescriptorChanged(QueryChangeEvent event) {
            String eventType = event.getEventType();
            // Only deletion events are acted on, and listeners receive them as QUERY_DELETED.
            if ("com.ibm.team.workitem.query.event.QueryDeleted".equals(eventType)) { //$NON-NLS-1$
                WorkingCopyChangeEvent workingCopyChangeEvent = new WorkingCopyChangeEvent(QueryDescriptorWorkingCopy.this, WorkingCopyChangeEvent.EventType.QUERY_DELETED);
                notifyChanged(workingCopyChangeEvent);
            }
        }

        private void notifyChanged(WorkingCopyChangeEvent event) {
            // The copy is marked dirty immediately, even while queuing, so isDirty already reports
            // the change before queued listeners hear of it.
            setDirty(true);
            if (fQueue != null)
                fQueue.add(event);
            else
                notifyListeners(event);
        }

        /**
         * The saved notice skips the queue and leaves the dirty flag as it is.
         */
        public void notifySaved() {
            WorkingCopyChangeEvent event = new WorkingCopyChangeEvent(QueryDescriptorWorkingCopy.this, WorkingCopyChangeEvent.EventType.QUERY_SAVED);
            notifyListeners(event);
        }

        private void notifyListeners(WorkingCopyChangeEvent event) {
            for (Object object : fListeners.getListeners()) {
                IWorkingCopyListener listener = (IWorkingCopyListener)object;
                listener.workingCopyChanged(event);
            }
        }

        private boolean hasChanged(Object oldValue, Object newValue) {
            // If either value is null, a change is reported only when exactly one is null. Two
            // item handles count as unchanged when they share an item id, even if they are
            // different objects. Any other pair is compared with equals.
            if (oldValue == null || newValue == null) {
                if (oldValue != newValue)
                    return true;
                return false;
            } else if (oldValue instanceof IItemHandle && newValue instanceof IItemHandle) {
                IItemHandle oldHandle = (IItemHandle)oldValue;
                IItemHandle newHandle = (IItemHandle)newValue;
                return !oldHandle.sameItemId(newHandle);
            } else {
                return !oldValue.equals(newValue);
            }
        }
    }

    QueryDescriptorWorkingCopy(IQueryDescriptor queryDescriptor) {
        Assert.isNotNull(queryDescriptor);
        // Accepts a stored descriptor that is not itself a working copy, or a new item, which may
        // be one.
        Assert.isTrue(!queryDescriptor.isWorkingCopy() || queryDescriptor.isNewItem());

        // A new item is edited in place and has no shared item. For a stored descriptor, edits go
        // to its working copy and the descriptor itself is kept as the shared item.
        fQueryDescriptor = queryDescriptor.isNewItem() ? queryDescriptor : (IQueryDescriptor)queryDescriptor.getWorkingCopy();
        fSharedItem = queryDescriptor.isNewItem() ? null : queryDescriptor;
        fChangeNotifier = new ChangeNotifier();
        fReferenceCount = 0;
        // A new item starts dirty because nothing has been saved yet.
        fIsDirty = queryDescriptor.isNewItem() ? true : false;
    }

    public IQueryDescriptor getQueryDescriptor() {
        return fQueryDescriptor;
    }

    public EditableStatement getEditableStatement() {
        return fEditableStatement;
    }

    public IQueryDescriptor getSharedItem() {
        return fSharedItem;
    }

    /**
     * Loads the current state into the working copy and, when it differs, its statement, without
     * clearing the dirty flag.
     */
    public void refresh(IProgressMonitor monitor) throws TeamRepositoryException {
        // Fetches the full current server state, then merges its working copy into the edited
        // descriptor. Requires initialize, because the editable statement is used next. The
        // statement's conditions are replaced only when the statement built from them differs from
        // the merged expression. The same EditableStatement object is kept, so listeners attached
        // at connect stay registered.
        IAuditableClient auditableClient = getClientLibrary(IAuditableClient.class);
        fSharedItem = auditableClient.fetchCurrentAuditable(fQueryDescriptor, IQueryDescriptor.FULL_PROFILE, monitor);
        EMFHelper.merge((EObject)fQueryDescriptor, (EObject)fSharedItem.getWorkingCopy());
        if (!fEditableStatement.createStatement().equals(fQueryDescriptor.getExpression()))
            fEditableStatement.setConditions(EditableStatement.createEditableStatement(fQueryDescriptor.getExpression(), new ClientEvaluationContext(fQueryDescriptor.getProjectArea()), monitor).getConditions());
    }

    public void save(IProgressMonitor monitor) throws TeamRepositoryException {
        monitor = ClientUtils.getProgressMonitor(monitor);
        try {
            // Of 100 units, 10 go to writing the expression and 80 to the server save; done covers
            // the rest.
            monitor.beginTask(Messages.QueryDescriptorWorkingCopy_SAVE_QUERY, 100);
            // Attribute events caused by the steps below are held back until the finally block.
            fChangeNotifier.startQueuing();
            // Writes the edited conditions back as the descriptor's expression before it is sent
            // to the server.
            fQueryDescriptor.setExpression(fEditableStatement.createStatement());
            monitor.worked(10);

            IQueryClient queryClient = getClientLibrary(IQueryClient.class);
            fSharedItem = queryClient.save(fQueryDescriptor, new SubProgressMonitor(monitor, 80));

            // Merges the saved server state back, so the working copy matches what the server now
            // holds.
            EMFHelper.merge((EObject)fQueryDescriptor, (EObject)fSharedItem.getWorkingCopy());
            // Cleared after the merge, so dirtiness raised by setExpression and by the merge
            // itself does not remain.
            setDirty(false);
        } finally {
            // Runs on failure too, so queued events reach listeners whether or not the save
            // succeeded.
            fChangeNotifier.stopQueuing();
            monitor.done();
        }
        // Sent only when the save succeeded.
        fChangeNotifier.notifySaved();
    }

    /**
     * Creates and saves a new query under the given name. It gets the same project area, query
     * type and description, and the current edited statement. This working copy's descriptor,
     * shared item and dirty flag are left unchanged.
     */
    public IQueryDescriptorHandle saveCopy(String name, boolean copyAssociations, IProgressMonitor monitor) throws TeamRepositoryException {
        monitor = ClientUtils.getProgressMonitor(monitor);
        try {
            monitor.beginTask(Messages.QueryDescriptorWorkingCopy_SAVE_QUERY, 100);
            fChangeNotifier.startQueuing();

            IQueryClient queryClient = getClientLibrary(IQueryClient.class);
            Statement statement = fEditableStatement.createStatement();
            IQueryDescriptor copy = queryClient.createQuery(fQueryDescriptor.getProjectArea(), fQueryDescriptor.getQueryType(), name, statement);
            copy.setDescription(fQueryDescriptor.getDescription());

            if (copyAssociations) {
                IAssociations copiedAssociations = copy.getAssociations();
                // Only the public associations are copied. Each one becomes a new association on
                // the copy that points at the same target.
                List<IAssociation> publicAssociations = fQueryDescriptor.getAssociations().getPublicContents();
                for (IAssociation association : publicAssociations) {
                  IAssociation copied = copiedAssociations.createAssociation(association.getTarget());
                  copiedAssociations.associate(copied);
                }
              }

            monitor.worked(10);

            IQueryDescriptor saved = queryClient.save(copy, new SubProgressMonitor(monitor, 80));
            // Returns the handle of the saved copy, not of this working copy's query.
            return (IQueryDescriptorHandle)saved.getItemHandle();
        } finally {
            fChangeNotifier.stopQueuing();
            monitor.done();
        }
    }

    public void addListener(IWorkingCopyListener listener) {
        fChangeNotifier.addListener(listener);
    }

    public void removeListener(IWorkingCopyListener listener) {
        fChangeNotifier.removeListener(listener);
    }

    public void connect() {
        // Only the step from zero attaches listeners. For example, going from 0 to 1 attaches
        // them, while going from 1 to 2 only counts.
        if (fReferenceCount == 0)
            connectListeners();
        fReferenceCount++;
    }

    public void disconnect() {
        fReferenceCount--;
        // Listeners are detached only when the count drops to zero, matching the attach in
        // connect.
        if (fReferenceCount == 0)
            disconnectListeners();
    }

    public boolean isReferenced() {
        if (fReferenceCount > 0)
            return true;
        return false;
    }

    public boolean isDirty() {
        return fIsDirty;
    }

    private void setDirty(boolean isDirty) {
        fIsDirty = isDirty;
    }

    private void connectListeners() {
        // initialize must have run, since the statement listener is attached here.
        Assert.isNotNull(fEditableStatement);

        IQueryClient queryClient = getClientLibrary(IQueryClient.class);
        // Registers only for query-deleted events, which handleEvents then filters by item id.
        queryClient.addQueryListener("com.ibm.team.workitem.query.event.QueryDeleted", fChangeNotifier); //$NON-NLS-1$

        ((EObject)fQueryDescriptor).eAdapters().add(fChangeNotifier);
        fEditableStatement.addListener(fChangeNotifier);
    }

    private void disconnectListeners() {
        Assert.isNotNull(fEditableStatement);

        IQueryClient queryClient = getClientLibrary(IQueryClient.class);
        queryClient.removeQueryListener("com.ibm.team.workitem.query.event.QueryDeleted", fChangeNotifier); //$NON-NLS-1$

        ((EObject)fQueryDescriptor).eAdapters().remove(fChangeNotifier);
        fEditableStatement.removeListener(fChangeNotifier);
    }

    /**
     * Migrates the stored expression first (50 units) and builds the editable statement from the
     * migrated result (50 units). The manager calls this before the first connect.
     */
    void initialize(IProgressMonitor monitor) throws TeamRepositoryException {
        monitor = ClientUtils.getProgressMonitor(monitor);
        try {
            monitor.beginTask(Messages.QueryDescriptorWorkingCopy_INITALIZE_QUERY, 100);

            ClientEvaluationContext context = new ClientEvaluationContext(fQueryDescriptor.getProjectArea());
            Expression migrated = QueryUtils.migrateWorkItemQuery(context, fQueryDescriptor.getExpression(), monitor);
            monitor.worked(50);

            fEditableStatement = EditableStatement.createEditableStatement(migrated, context, new SubProgressMonitor(monitor, 50));
        } finally {
            monitor.done();
        }
    }

    private <T> T getClientLibrary(Class<T> clazz) {
        // Client libraries come from the repository the descriptor originated from, which is cast
        // to ITeamRepository.
        return (T)getRepository().getClientLibrary(clazz);
    }

    private ITeamRepository getRepository() {
        return (ITeamRepository)fQueryDescriptor.getOrigin();
    }
}
