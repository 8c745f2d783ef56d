// Stand-in for the work item common layer: detects work item references ("defect 12", "comment 3") in text.
package com.ibm.team.workitem.common.internal.linkdetection;

import java.util.Collection;

import com.ibm.team.foundation.common.TextLinkDetector;
import com.ibm.team.process.common.IProjectAreaHandle;

public class WorkItemTextLinkDetector {

    // Supplies the type, comment and attachment names the detectors look for; the client installs its own.
    public interface ILinkDetectorHelper {
        Collection<String> getAllTypeNames(IProjectAreaHandle projectArea);

        Collection<String> getAttachmentNames(IProjectAreaHandle projectArea);

        Collection<String> getComments(IProjectAreaHandle projectArea);

        boolean isManaged(IProjectAreaHandle projectArea);

        void initialize(TextLinkDetector linkDetector);

        void cleanUp(TextLinkDetector linkDetector);
    }

    private static ILinkDetectorHelper fgHelper;

    public static void setClientHelper(ILinkDetectorHelper helper) {
        fgHelper = helper;
    }

    public static ILinkDetectorHelper getClientHelper() {
        return fgHelper;
    }

    // This stand-in builds no pattern ahead, so there is nothing cached to drop.
    public static void invalidatePattern() {
    }
}
