// Stand-in for the links model: what a reference points at.
package com.ibm.team.links.internal.links;

public enum ReferenceType {
    ITEM, URI
}
