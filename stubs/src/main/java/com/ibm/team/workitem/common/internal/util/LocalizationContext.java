// Stand-in for the work item common layer: the locale texts are localized in (the user's, in a project area).
package com.ibm.team.workitem.common.internal.util;

import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.icu.util.ULocale;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.workitem.common.IAuditableCommon;

public class LocalizationContext {

    private final Locale fLocale;

    protected LocalizationContext() {
        this(Locale.getDefault());
    }

    private LocalizationContext(Locale locale) {
        fLocale = locale;
    }

    public static LocalizationContext getDefault() {
        return new LocalizationContext();
    }

    public static LocalizationContext createProjectAreaContext(IAuditableCommon auditableCommon, IProjectAreaHandle projectArea, IProgressMonitor monitor) {
        return createProjectAreaContext(auditableCommon, null);
    }

    // Texts of a project area are shown in the user's first locale.
    public static LocalizationContext createProjectAreaContext(IAuditableCommon auditableCommon, IProjectArea projectArea) {
        List<ULocale> locales = auditableCommon.getUserLocales();
        return new LocalizationContext(locales.isEmpty() ? Locale.getDefault() : locales.get(0).toLocale());
    }

    // The text of a key in a bundle beside the messages class; "!key!" when there is none.
    public String getString(Class<?> messages, String bundleName, String key) {
        try {
            return ResourceBundle.getBundle(bundleName, fLocale, messages.getClassLoader()).getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
