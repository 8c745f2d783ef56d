// SKELETON
package com.ibm.team.repository.common.model;

public class Auditable {
}
