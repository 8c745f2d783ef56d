// Stand-in for the work item common model: the comments of a work item.
package com.ibm.team.workitem.common.model;

public interface IComments {

    IComment[] getContents();
}
