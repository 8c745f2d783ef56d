// SKELETON
package com.ibm.team.repository.common;

public class AdapterManagerFactory {
}
