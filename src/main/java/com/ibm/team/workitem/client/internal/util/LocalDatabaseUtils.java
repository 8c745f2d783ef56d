package com.ibm.team.workitem.client.internal.util;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Provides simple utilities for configuring a local database
 */
public class LocalDatabaseUtils {

    /**
     * Names a test plugin; call() is passed a Class directly and does not use these constants.
     */
    public static final String PLUGIN_ID   = "com.ibm.team.workitem.service.tests"; //$NON-NLS-1$
    public static final String CLASS_NAME  = PLUGIN_ID + ".db.TeamServerDatabaseCreator"; //$NON-NLS-1$

    private static final String METHOD_NAME = "configureDB"; //$NON-NLS-1$
    /**
     * Must match the signature of configureDB on the creator class exactly, including the
     * primitive int, or getMethod fails with NoSuchMethodException.
     */
    private static final Class<?>[] PARAMETER_TYPES = new Class<?>[] { String.class, int.class, IProgressMonitor.class };

    /** only checks that the database exists */
    private final static int CHECK_DB = 0;
    /** creates the database if it does not exist, rebuilds it if it already exists */
    private final static int REBUILD_DB = 1;

    /** checks that the database exists */
    public static void checkDatabaseExists(Class<?> creatorClass,
        IProgressMonitor monitor) throws TeamRepositoryException {
        // The first argument is always null, and the mode is CHECK_DB.
        Object[] parameters = new Object[] { null, new Integer(CHECK_DB),
            monitor };
        call(creatorClass, METHOD_NAME, PARAMETER_TYPES, parameters);
    }

    /** forces the database to be rebuilt */
    public static void rebuildDatabase(Class<?> creatorClass,
        IProgressMonitor monitor) throws TeamRepositoryException {
        // Same call as checkDatabaseExists, but with REBUILD_DB as the mode.
        Object[] parameters = new Object[] { null, new Integer(REBUILD_DB),
            monitor };
        call(creatorClass, METHOD_NAME, PARAMETER_TYPES, parameters);
    }

    /**
     * Creates an instance of the class and invokes the named method on it
     * 
     * @param clazz
     * @param methodName
     * @param parameterTypes
     * @param parameters
     * @throws TeamRepositoryException
     */
    private static void call(Class<?> clazz, String methodName, Class<?>[] parameterTypes,
        Object[] parameters) throws TeamRepositoryException {
        // Needs a public no-argument constructor and a public method. Failures inside configureDB
        // arrive wrapped as InvocationTargetException.
        try {
            Method method = clazz.getMethod(methodName, parameterTypes);
            Object o = clazz.newInstance();
            method.invoke(o, parameters);
        } catch (IllegalAccessException x) {
            throw new TeamRepositoryException(x);
        } catch (InvocationTargetException x) {
            throw new TeamRepositoryException(x);
        } catch (InstantiationException x) {
            throw new TeamRepositoryException(x);
        } catch (NoSuchMethodException x) {
            throw new TeamRepositoryException(x);
        }
    }

}
