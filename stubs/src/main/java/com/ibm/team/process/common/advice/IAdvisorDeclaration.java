// SKELETON
package com.ibm.team.process.common.advice;

public interface IAdvisorDeclaration {
}
