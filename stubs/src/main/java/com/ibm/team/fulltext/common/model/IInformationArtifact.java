// SKELETON
package com.ibm.team.fulltext.common.model;

public interface IInformationArtifact {
}
