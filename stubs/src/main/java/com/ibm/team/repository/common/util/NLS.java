// SKELETON
package com.ibm.team.repository.common.util;

public class NLS {
}
