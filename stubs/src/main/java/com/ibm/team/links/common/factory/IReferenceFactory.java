// SKELETON
package com.ibm.team.links.common.factory;

public interface IReferenceFactory {
}
