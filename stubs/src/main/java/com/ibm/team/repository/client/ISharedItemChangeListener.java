// SKELETON
package com.ibm.team.repository.client;

public interface ISharedItemChangeListener {
}
