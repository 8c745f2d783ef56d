// SKELETON
package com.ibm.team.links.internal.links;

public class Reference {
}
