// Stand-in for the work item common layer: detects attachment references ("attachment 7") in text.
package com.ibm.team.workitem.common.internal.linkdetection;

public class AttachmentLinkDetector {

    // This stand-in builds no pattern ahead, so there is nothing cached to drop.
    public static void invalidatePattern() {
    }
}
