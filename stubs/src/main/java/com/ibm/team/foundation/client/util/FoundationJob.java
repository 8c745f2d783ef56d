// SKELETON
package com.ibm.team.foundation.client.util;

public class FoundationJob {
}
