// SKELETON
package com.ibm.team.links.client;

public interface ILinkManager {
}
