// SKELETON
package com.ibm.team.repository.client.util;

public interface IPropertyChangeEvent {
}
