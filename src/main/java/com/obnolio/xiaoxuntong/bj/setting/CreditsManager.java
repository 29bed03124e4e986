/*
 * Lazily creates one shared instance that caches a single CreditsInfo. getCreditsInfo returns null
 * until setCreditsInfo stores a value, and each later set replaces the cached object.
 */
package com.obnolio.xiaoxuntong.bj.setting;

public class CreditsManager {  
	  
    private static CreditsManager instance = null;  
    private CreditsInfo creditsInfo = null;  
    
    private CreditsManager() {  
    	creditsInfo = null;  
    }
      
    public static CreditsManager getInstance() {  
        if (instance == null) {  
        	instance = new CreditsManager();  
        }  
        return instance;  
    }

	public CreditsInfo getCreditsInfo() {
		return creditsInfo;
	}

	public void setCreditsInfo(CreditsInfo creditsInfo) {
		this.creditsInfo = creditsInfo;
	}
}
