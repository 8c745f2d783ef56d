// SKELETON
package com.ibm.team.repository.common;

public interface IHelperType {
}
