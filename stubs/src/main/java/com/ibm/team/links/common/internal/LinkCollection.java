// Stand-in for the links common layer: a list of links.
package com.ibm.team.links.common.internal;

import java.util.ArrayList;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkCollection;

public class LinkCollection extends ArrayList<ILink> implements ILinkCollection {

    private static final long serialVersionUID = 1L;
}
