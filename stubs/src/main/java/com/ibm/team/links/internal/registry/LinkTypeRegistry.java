// Stand-in for the links registry: keeps one link type (with its two ends) per id.
package com.ibm.team.links.internal.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.links.common.registry.ILinkTypeRegistry;

public class LinkTypeRegistry implements ILinkTypeRegistry {

    private final Map<String, ILinkType> fLinkTypes = new ConcurrentHashMap<String, ILinkType>();

    public ILinkType getLinkType(String linkTypeId) {
        return fLinkTypes.computeIfAbsent(linkTypeId, LinkType::new);
    }

    private static final class LinkType implements ILinkType {
        private final String fId;
        private final IEndPointDescriptor fSource = new EndPoint(this, true);
        private final IEndPointDescriptor fTarget = new EndPoint(this, false);

        LinkType(String id) {
            fId = id;
        }

        public String getLinkTypeId() {
            return fId;
        }

        public IEndPointDescriptor getSourceEndPointDescriptor() {
            return fSource;
        }

        public IEndPointDescriptor getTargetEndPointDescriptor() {
            return fTarget;
        }

        @Override
        public String toString() {
            return fId;
        }
    }

    private static final class EndPoint implements IEndPointDescriptor {
        private final ILinkType fLinkType;
        private final boolean fSource;

        EndPoint(ILinkType linkType, boolean source) {
            fLinkType = linkType;
            fSource = source;
        }

        public ILinkType getLinkType() {
            return fLinkType;
        }

        public boolean isSource() {
            return fSource;
        }

        @Override
        public String toString() {
            return fLinkType.getLinkTypeId() + (fSource ? ":source" : ":target"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }
}
