// SKELETON
package com.ibm.team.links.client.internal;

public class LinkEvent {
}
