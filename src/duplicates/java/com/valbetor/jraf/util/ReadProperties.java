/*
 * Loads a classpath properties resource and maps its jndi.* entries onto the javax.naming.Context
 * keys used to build an initial context; failures are printed and the map filled so far is
 * returned.
 */
package com.valbetor.jraf.util;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;

public class ReadProperties {
  public Hashtable read(String path) {
    Properties p = null;
    Hashtable env = new Hashtable();
    try {
      InputStream inStream = this.getClass().getClassLoader().
          getResourceAsStream(path);
      p = new Properties();
      // 加载属性
      p.load(inStream);
      // Hashtable rejects null values, so a missing property throws here and leaves env partly
      // filled.
      env.put(Context.INITIAL_CONTEXT_FACTORY,
              p.get("jndi.factory"));
      env.put(Context.PROVIDER_URL, p.get("jndi.url"));
      env.put(Context.SECURITY_PRINCIPAL, p.get("jndi.Base"));
      env.put(Context.SECURITY_CREDENTIALS, p.get("jndi.password"));

    }
    catch (Exception e) {
      e.printStackTrace();
      System.out.println("获得JNDI初始化参数失败！");
    }
    return env;
  }
}
