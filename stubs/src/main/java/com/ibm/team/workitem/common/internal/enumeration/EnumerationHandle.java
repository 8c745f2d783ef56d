// Stand-in for the work item common layer: a reference to an enumeration stored on the server.
package com.ibm.team.workitem.common.internal.enumeration;

public class EnumerationHandle {
}
