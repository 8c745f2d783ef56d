// Stand-in for the process model: what development lines and iterations share (id, name, dates).
package com.ibm.team.process.internal.common.model;

import java.util.Date;

import com.ibm.team.repository.common.model.impl.AuditableImpl;

abstract class IntervalImpl extends AuditableImpl {

    static {
        ProcessPackage.eINSTANCE.getClass();
    }

    public String getId() {
        return (String) get("id"); //$NON-NLS-1$
    }

    public void setId(String id) {
        set("id", id); //$NON-NLS-1$
    }

    public String getName() {
        return (String) get("name"); //$NON-NLS-1$
    }

    public void setName(String name) {
        set("name", name); //$NON-NLS-1$
    }

    public Date getStartDate() {
        return (Date) get("startDate"); //$NON-NLS-1$
    }

    public void setStartDate(Date date) {
        set("startDate", date); //$NON-NLS-1$
    }

    public Date getEndDate() {
        return (Date) get("endDate"); //$NON-NLS-1$
    }

    public void setEndDate(Date date) {
        set("endDate", date); //$NON-NLS-1$
    }
}
