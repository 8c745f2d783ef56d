// Stand-in for the work item common model: its user-visible texts.
package com.ibm.team.workitem.common.model;

import com.ibm.team.workitem.common.internal.util.LocalizationContext;

public class Messages {

    private Messages() {
    }

    public static final class UnassignedValues {

        private UnassignedValues() {
        }

        public static String getTarget(LocalizationContext context) {
            return "Unassigned"; //$NON-NLS-1$
        }
    }
}
