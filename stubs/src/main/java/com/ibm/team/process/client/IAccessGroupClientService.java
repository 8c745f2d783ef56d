// SKELETON
package com.ibm.team.process.client;

public interface IAccessGroupClientService {
}
