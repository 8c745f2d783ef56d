package com.ibm.team.workitem.client.internal;

/**
 * Operation with a result plus an optional cleanup hook, meant to run after run whether or not it
 * succeeds.
 */
public abstract class WorkingCopyRunnable<T> {
    
    /**
     * Performs the operation and returns its result.
     **/
    public abstract T run();
    
    /**
     * Hook for cleanup work; does nothing by default.
     **/
    public void runFinally() {
    }
}
