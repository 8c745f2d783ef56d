// Stand-in for the repository common layer: the type of a helper (an EClass contained in items).
package com.ibm.team.repository.common;

public interface IHelperType {

    String getName();

    String getNamespaceURI();
}
