package com.solritia.commons;

import com.solritia.commons.clientportal.Version;

/**
 * Callbacks into the application for update decisions and shutdown.
 */
public interface MainObject {
    boolean shouldApplyUpdate(Version currentVersion, Version newVersion);

    /**whether the main object wants the program restarted after an applied update*/
    boolean shouldRestartAfterUpdate();
    
    boolean shutdown();
}
