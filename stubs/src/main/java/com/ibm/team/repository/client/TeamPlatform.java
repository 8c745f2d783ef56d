// SKELETON
package com.ibm.team.repository.client;

public class TeamPlatform {
}
