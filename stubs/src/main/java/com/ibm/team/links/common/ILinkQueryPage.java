// Stand-in for the links common layer: the answer of a link query.
package com.ibm.team.links.common;

public interface ILinkQueryPage {

    ILinkCollection getAllLinksFromHereOn();
}
