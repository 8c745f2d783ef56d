// Stand-in for the work item common layer: an enumeration stored on the server (its own handle).
package com.ibm.team.workitem.common.internal.enumeration;

public class Enumeration extends EnumerationHandle {
}
