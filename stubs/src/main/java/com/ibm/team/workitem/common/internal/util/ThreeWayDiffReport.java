// Stand-in for the work item common layer: compares a local copy and an incoming state with their common base, feature by feature.
package com.ibm.team.workitem.common.internal.util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.workitem.common.model.IWorkItem;

public class ThreeWayDiffReport {

    private final EObject fLocal;
    private final EObject fRemote;
    private final List<EStructuralFeature> fIncoming = new ArrayList<EStructuralFeature>();
    private final List<EStructuralFeature> fConflicting = new ArrayList<EStructuralFeature>();

    public ThreeWayDiffReport(IWorkItem base, IWorkItem local, IWorkItem remote) {
        fLocal = (EObject) local;
        fRemote = (EObject) remote;
        List<EStructuralFeature> handleFeatures = RepositoryPackage.eINSTANCE.getItemHandle().getEAllStructuralFeatures();
        for (EStructuralFeature feature : fLocal.eClass().getEAllStructuralFeatures()) {
            if (handleFeatures.contains(feature) || !feature.isChangeable() || feature.isDerived() || feature.isTransient()) {
                continue;
            }
            boolean outgoing = !same((EObject) base, fLocal, feature);
            boolean incoming = !same((EObject) base, fRemote, feature);
            if (incoming && !outgoing) {
                fIncoming.add(feature);
            } else if (incoming && !same(fLocal, fRemote, feature)) {
                fConflicting.add(feature);
            }
        }
    }

    public boolean isIncomingOrConflicting(EStructuralFeature feature) {
        return fIncoming.contains(feature) || fConflicting.contains(feature);
    }

    // Merging keeps every local change when no feature was changed differently on both sides.
    public boolean mergePreservesOutgoing() {
        return fConflicting.isEmpty();
    }

    public boolean canMergeAutomatically() {
        return fConflicting.isEmpty();
    }

    // Takes the incoming changes into the local copy; where both sides changed a feature differently, the incoming value wins.
    public void merge() {
        for (EStructuralFeature feature : fIncoming) {
            EMFHelper.setCopy(fLocal, fRemote, feature);
        }
        for (EStructuralFeature feature : fConflicting) {
            EMFHelper.setCopy(fLocal, fRemote, feature);
        }
    }

    private static boolean same(EObject a, EObject b, EStructuralFeature feature) {
        if (a.eIsSet(feature) != b.eIsSet(feature)) {
            return false;
        }
        return !a.eIsSet(feature) || EMFHelper.equal(a.eGet(feature), b.eGet(feature));
    }
}
