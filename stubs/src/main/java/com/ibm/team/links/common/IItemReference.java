// SKELETON
package com.ibm.team.links.common;

public interface IItemReference {
}
