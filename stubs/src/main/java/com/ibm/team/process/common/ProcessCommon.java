// SKELETON
package com.ibm.team.process.common;

public class ProcessCommon {
}
