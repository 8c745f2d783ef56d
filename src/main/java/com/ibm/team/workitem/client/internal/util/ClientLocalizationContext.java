/*
 * Resolves localized message strings on the client from Java resource bundles in the JVM's default
 * locale. Each static factory returns a new instance. The public getString loads the named bundle
 * through the class loader of the given messages class and looks up the key. If the bundle or key
 * cannot be found, it returns the key marked with exclamation points.
 */
package com.ibm.team.workitem.client.internal.util;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.IProgressMonitor;

public class ClientLocalizationContext extends LocalizationContext
{
    public static LocalizationContext createServerContext(ITeamRepository teamRepository,
                                                          IProjectAreaHandle projectArea, IProgressMonitor monitor)
    {
        return new ClientLocalizationContext();
    }
    
    public static LocalizationContext createServerContext(ITeamRepository teamRepository,
        IContributorHandle contributor, IProjectAreaHandle projectArea, IProgressMonitor monitor)
    throws TeamRepositoryException
    {
        return new ClientLocalizationContext();
    }

    public static LocalizationContext createClientContext()
    {
        return new ClientLocalizationContext();
    }
    
    @Override
    public String getString(Class<?> messages, String bundleName, String key)
    {
        try
        {
            // The default locale is read on every call, so changing it takes effect on later
            // lookups.
            return getString(messages,bundleName,key,Locale.getDefault());
        }
        catch (MissingResourceException e)
        {
            // Both a missing bundle and a missing key end here, so key "title" yields "!title!".
            return new StringBuilder().append('!').append(key).append('!').toString();
        }
    }

    private String getString(Class<?> messages, String bundleName, String key, Locale locale)
    {
        // Using the messages class's loader lets the bundle be found beside that class.
        ClassLoader classLoader = messages.getClassLoader();
        ResourceBundle resourceBundle = ResourceBundle.getBundle(bundleName,locale,classLoader);
        return resourceBundle.getString(key);
    }
}
