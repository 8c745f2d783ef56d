// SKELETON
package com.ibm.team.workitem.common.model;

public class ItemURI {
}
