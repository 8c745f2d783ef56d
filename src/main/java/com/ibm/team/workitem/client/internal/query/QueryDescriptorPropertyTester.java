/*
 * Answers expression property tests on query descriptors. "queryType" compares the expected value
 * with the descriptor's query type. "isShared" compares the shared flag with whether the expected
 * value is the string "true".
 */
package com.ibm.team.workitem.client.internal.query;

import com.ibm.team.workitem.common.query.IQueryDescriptor;

import org.eclipse.core.expressions.PropertyTester;

/**
 * PropertyTester for query descriptors.
 *
 */
public class QueryDescriptorPropertyTester extends PropertyTester {

    private static final String PROPERTY_QUERY_TYPE = "queryType"; //$NON-NLS-1$
    private static final String PROPERTY_IS_SHARED = "isShared"; //$NON-NLS-1$

    public QueryDescriptorPropertyTester() {}

    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
        if (receiver instanceof IQueryDescriptor) {
            IQueryDescriptor queryDescriptor = (IQueryDescriptor)receiver;
            if (property.equals(PROPERTY_QUERY_TYPE))
                return expectedValue.equals(queryDescriptor.getQueryType()); 
            if (property.equals(PROPERTY_IS_SHARED)) {                
                // For example, an expected value of "true" matches only shared descriptors, while
                // "false" or any other value matches only unshared ones.
                return queryDescriptor.isShared() == Boolean.TRUE.toString().equals(expectedValue)
                    ? true : false;
            }
        }
        // A receiver that is not a query descriptor, or any other property name, yields false.
        return false;
    }

}
