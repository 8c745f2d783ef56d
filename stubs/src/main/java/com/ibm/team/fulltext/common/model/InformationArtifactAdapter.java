// SKELETON
package com.ibm.team.fulltext.common.model;

public class InformationArtifactAdapter {
}
