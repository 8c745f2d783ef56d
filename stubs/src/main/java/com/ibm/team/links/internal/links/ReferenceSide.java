// Stand-in for the links model: which end of its link a reference is.
package com.ibm.team.links.internal.links;

public enum ReferenceSide {
    SOURCE, TARGET
}
