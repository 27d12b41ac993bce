/*
 * Lazily creates and caches one parameter factory, using the class named in ParamsConf when that
 * is set and a built-in default otherwise, and loads it reflectively through its no-argument
 * constructor.
 */
package com.valbetor.jraf.services;

import com.valbetor.jraf.conf.bimis.ParamsConf;
import com.valbetor.jraf.util.Log;

public abstract class AbstractParameterFactory {
    private static String className = "com.valbetor.bimis.pcmc.factory.ParameterFactory";

    private static Log log = new Log(AbstractParameterFactory.class.getName());
    private static AbstractParameterFactory instance = null;

    public static AbstractParameterFactory getInstance() {
        try {
            if (instance != null) return instance;

            // the configured factory class, if any, replaces the default one
            if (ParamsConf.getInstance().getFactory() != null)
                className = ParamsConf.getInstance().getFactory();
            // A load or cast failure is only logged, so instance stays null and the next call
            // tries again.
            instance = (AbstractParameterFactory) Class.forName(className).newInstance();
        } catch (Exception e) {
            log.logError(e);
        }
        // Returns null whenever loading has failed.
        return instance;
    }

    public abstract AbstractParameter getParameter(String paramId);

    public abstract AbstractParameter creatParameter(String name);

}
