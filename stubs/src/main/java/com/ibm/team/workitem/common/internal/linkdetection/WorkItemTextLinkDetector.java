// Stand-in for the work item common layer: detects work item references ("defect 12", "comment 3") in text.
package com.ibm.team.workitem.common.internal.linkdetection;

public class WorkItemTextLinkDetector {

    // Supplies the type, comment and attachment names the detectors look for; the client installs its own.
    public interface ILinkDetectorHelper {
    }

    private static ILinkDetectorHelper fgHelper;

    public static void setClientHelper(ILinkDetectorHelper helper) {
        fgHelper = helper;
    }

    // This stand-in builds no pattern ahead, so there is nothing cached to drop.
    public static void invalidatePattern() {
    }
}
