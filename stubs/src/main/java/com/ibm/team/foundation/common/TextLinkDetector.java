// Stand-in for the foundation common layer: the base of detectors that find links in text.
package com.ibm.team.foundation.common;

public abstract class TextLinkDetector {

    // called when the names a detector looks for have changed; detectors drop what they built from them
    public void linkDetectorChanged() {
    }
}
