// Stand-in for the work item common layer: the link detectors' localized words (bundle messages*.properties beside this class).
package com.ibm.team.workitem.common.internal.linkdetection;

import com.ibm.team.workitem.common.internal.util.LocalizationContext;

public class Messages {

    private static final String BUNDLE_NAME = "com.ibm.team.workitem.common.internal.linkdetection.messages"; //$NON-NLS-1$

    public static String getString(LocalizationContext context, String key) {
        return context.getString(Messages.class, BUNDLE_NAME, key);
    }
}
