// SKELETON
package com.ibm.team.repository.common.transport;

public class TeamContent {
}
