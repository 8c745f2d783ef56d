// Stand-in for the foundation common layer: a node of a tree of named elements with string attributes.
package com.ibm.team.foundation.common.util;

public interface IMemento {

    IMemento createChild(String type);

    void putString(String key, String value);
}
