// Stand-in for the links common layer: makes references to items and to URIs.
package com.ibm.team.links.common.factory;

import java.net.URI;

import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.internal.links.ReferenceFactory;
import com.ibm.team.repository.common.IItemHandle;

public interface IReferenceFactory {

    IReferenceFactory INSTANCE = new ReferenceFactory();

    IItemReference createReferenceToItem(IItemHandle item);

    IItemReference createReferenceToItem(IItemHandle item, String comment);

    IURIReference createReferenceFromURI(URI uri, String comment);
}
