// Stand-in for the repository common layer: an item whose states the repository manages.
package com.ibm.team.repository.common;

public interface IManagedItem extends IItem {
}
