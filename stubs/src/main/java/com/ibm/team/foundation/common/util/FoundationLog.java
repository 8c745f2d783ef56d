// SKELETON
package com.ibm.team.foundation.common.util;

public class FoundationLog {
}
