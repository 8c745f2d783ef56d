// SKELETON
package com.ibm.team.process.common;

public interface IRole {
}
