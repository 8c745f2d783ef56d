/*
 * Login handler that answers every repository challenge with one fixed user id and password, taken
 * from the constructor or defaulting to the two constants below.
 */
package com.ibm.team.workitem.client.internal.util;

import com.ibm.team.repository.client.ITeamRepository;

public class DefaultLoginHandler implements ITeamRepository.ILoginHandler {

    public static final String DEFAULT_USER_ID = "ADMIN"; //$NON-NLS-1$
    public static final String DEFAULT_PASSWORD = "ADMIN"; //$NON-NLS-1$
    
    /**
     * Holds the credentials returned by challenge; they cannot change after construction.
     */
    private static class InternalLoginInfo implements ITeamRepository.ILoginHandler.ILoginInfo {
        private String fId;
        private String fPassword;
        private InternalLoginInfo(String id, String password) {
            fId = id;
            fPassword = password;
        }
        
        public String getUserId() {
            return fId;
        }
        
        public String getPassword() {
            return fPassword;
        }
    }
    
    private ILoginInfo fLoginInfo;
    
    public DefaultLoginHandler() {
        this(DEFAULT_USER_ID,DEFAULT_PASSWORD);
    }
    
    public DefaultLoginHandler(String userId, String password) {
        fLoginInfo = new InternalLoginInfo(userId, password);
    }
    
    /**
     * The repository argument is ignored; the same login info object is returned for every
     * repository and every challenge.
     */
    public ILoginInfo challenge(ITeamRepository repository) {
        return fLoginInfo;
    }

}
