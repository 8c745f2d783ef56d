// SKELETON
package com.ibm.team.foundation.common.util;

public interface IMemento {
}
