package com.ibm.team.workitem.client;

import com.ibm.team.workitem.common.ICommonDetailedStatus;

/**
 * Subclass of IStatus that allows clients to pass in an operation report.  Many IWorkItem APIs
 * return an IDetailedStatus.  If the status is non-ok, the clients should extract the operation report
 * from the status to find out whether there is a user friendly error message that the IDE should present
 * to the client.
 * 
 */
public interface IDetailedStatus extends ICommonDetailedStatus {

}
