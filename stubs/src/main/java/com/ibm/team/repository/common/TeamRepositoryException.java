// SKELETON
package com.ibm.team.repository.common;

public class TeamRepositoryException extends Exception {
}
