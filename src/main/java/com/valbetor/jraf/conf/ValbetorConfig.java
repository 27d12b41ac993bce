/*
 * Builds one shared Configuration from valbetor.xml in the home path on first request and returns
 * that same object afterwards.
 */
package com.valbetor.jraf.conf;

import com.valbetor.jraf.util.FileUtil;
import com.valbetor.jraf.util.Log;

public class ValbetorConfig {
    private static final String OPTION_FILE_NAME = "valbetor.xml";

    private static Log log = new Log(ValbetorConfig.class);

    // 返回的配置信息对象
    private static Configuration config = null;

    /**
     * Return a Configuration object of the configuration file "valbetor.xml".
     */
    public static Configuration getConfiguration() {
        if (null == config) {
            // Locks on the constant string and checks again inside, so concurrent first callers
            // create only one object.
            synchronized (OPTION_FILE_NAME) {
                if (null == config) {
                    try {
                    	String strPathName = FileUtil.getHomePath();
                        
                        log.logDebug("strPathName" + strPathName);
                        
                       String configFilename = strPathName + OPTION_FILE_NAME;
                        
                        config = new XMLConfiguration(configFilename);
                    } catch (Exception e) {
                        // Only the message is logged; config stays null, so this caller gets null
                        // and the next call tries again.
                        log.logError(e.getMessage());
                    }
                }
            }
        }
        return config;
    }

}
