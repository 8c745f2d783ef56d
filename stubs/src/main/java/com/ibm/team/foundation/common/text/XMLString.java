// SKELETON
package com.ibm.team.foundation.common.text;

public class XMLString {
}
