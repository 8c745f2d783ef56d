// SKELETON
package com.ibm.team.workitem.common.internal;

public class AuditableCache {
}
