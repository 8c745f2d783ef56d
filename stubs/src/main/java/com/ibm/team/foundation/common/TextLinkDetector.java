// SKELETON
package com.ibm.team.foundation.common;

public class TextLinkDetector {
}
