// SKELETON
package com.ibm.team.links.common.internal;

public class LinkCollection {
}
