// SKELETON
package com.ibm.team.process.internal.client;

public interface IProcessInternalClientService {
}
