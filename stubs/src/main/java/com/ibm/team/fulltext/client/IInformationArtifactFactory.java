// SKELETON
package com.ibm.team.fulltext.client;

public interface IInformationArtifactFactory {
}
