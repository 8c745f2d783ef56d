// Stand-in for the work item common layer: the results of a query, loaded when first asked for.
package com.ibm.team.workitem.common;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.repository.common.TeamRepositoryException;

public class QueryIterator<T> {

    public interface IResultLoader<T> {
        List<T> load(IProgressMonitor monitor) throws TeamRepositoryException;
    }

    private final IResultLoader<T> fLoader;
    private List<T> fResults;
    private int fNext;

    public QueryIterator(IResultLoader<T> loader) {
        fLoader = loader;
    }

    public boolean hasNext(IProgressMonitor monitor) throws TeamRepositoryException {
        return fNext < results(monitor).size();
    }

    public List<T> toList(IProgressMonitor monitor) throws TeamRepositoryException {
        List<T> results = results(monitor);
        List<T> rest = new ArrayList<T>(results.subList(fNext, results.size()));
        fNext = results.size();
        return rest;
    }

    private List<T> results(IProgressMonitor monitor) throws TeamRepositoryException {
        if (fResults == null) {
            fResults = fLoader.load(monitor);
        }
        return fResults;
    }
}
