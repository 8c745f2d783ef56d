// SKELETON
package com.ibm.team.workitem.common.internal.template.xml;

public class XMLTemplateParser {
}
