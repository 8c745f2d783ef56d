// SKELETON
package com.ibm.team.process.internal.common.advice;

public class OperationReport {
}
