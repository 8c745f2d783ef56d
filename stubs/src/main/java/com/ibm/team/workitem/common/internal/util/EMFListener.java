// Stand-in for the work item common layer: an EMF adapter that reports each changed value of a feature.
package com.ibm.team.workitem.common.internal.util;

import java.util.List;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EStructuralFeature;

public abstract class EMFListener extends AdapterImpl {

    // An added element is reported with no old value, a removed one with no new value.
    @Override
    public void notifyChanged(Notification notification) {
        if (notification.isTouch() || !(notification.getFeature() instanceof EStructuralFeature)) {
            return;
        }
        Object notifier = notification.getNotifier();
        EStructuralFeature feature = (EStructuralFeature) notification.getFeature();
        int position = notification.getPosition();
        switch (notification.getEventType()) {
        case Notification.SET:
        case Notification.UNSET:
            featureChanged(notifier, feature, notification.getOldValue(), notification.getNewValue(), position);
            break;
        case Notification.ADD:
            featureChanged(notifier, feature, null, notification.getNewValue(), position);
            break;
        case Notification.REMOVE:
            featureChanged(notifier, feature, notification.getOldValue(), null, position);
            break;
        case Notification.ADD_MANY:
            List<?> added = (List<?>) notification.getNewValue();
            for (int i = 0; i < added.size(); i++) {
                featureChanged(notifier, feature, null, added.get(i), position == Notification.NO_INDEX ? position : position + i);
            }
            break;
        case Notification.REMOVE_MANY:
            List<?> removed = (List<?>) notification.getOldValue();
            int[] positions = (int[]) notification.getNewValue();
            for (int i = 0; i < removed.size(); i++) {
                featureChanged(notifier, feature, removed.get(i), null, positions != null ? positions[i] : Notification.NO_INDEX);
            }
            break;
        default:
            break;
        }
    }

    protected abstract void featureChanged(Object notifier, EStructuralFeature feature, Object oldValue, Object newValue, int position);
}
