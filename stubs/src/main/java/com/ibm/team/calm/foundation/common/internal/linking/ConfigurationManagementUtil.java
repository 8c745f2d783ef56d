// SKELETON
package com.ibm.team.calm.foundation.common.internal.linking;

public class ConfigurationManagementUtil {
}
