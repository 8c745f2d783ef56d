// SKELETON
package com.ibm.team.foundation.client.internal.util;

public class ClientURIUtils {
}
