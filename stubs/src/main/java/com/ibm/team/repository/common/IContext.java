// Stand-in for the repository common layer: access contexts (the public one).
package com.ibm.team.repository.common;

public interface IContext {
    UUID PUBLIC = UUID.nameUUID("com.ibm.team.repository.context.public"); //$NON-NLS-1$
}
