// Stand-in for the work item common layer: the link detectors' localized words (English only).
package com.ibm.team.workitem.common.internal.linkdetection;

import com.ibm.team.workitem.common.internal.util.LocalizationContext;

public class Messages {

    public static String getString(LocalizationContext context, String key) {
        if ("WorkItemTextLinkDetector.COMMENT".equals(key)) //$NON-NLS-1$
            return "comment"; //$NON-NLS-1$
        if ("AttachmentLinkDetector.ATTACHMENT".equals(key)) //$NON-NLS-1$
            return "attachment"; //$NON-NLS-1$
        return '!' + key + '!';
    }
}
