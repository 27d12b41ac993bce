/*
 * An HTTP session whose attributes live in the cache as one map keyed by the container session's
 * id, not in the container session itself. Every read fetches the whole map from the cache. Every
 * write reads the map, adds the entry and stores the map back with the session timeout as its
 * expiry. Invalidation deletes only that cache entry.
 */
package com.valbetor.jraf.web;

import com.valbetor.jraf.cache.JrafCache;
import com.valbetor.jraf.cache.JrafCacheRedis;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

public class JrafCacheHttpSession extends HttpSessionWrapper {
    JrafCacheRedis jrafCache = null;
    /**
     * In seconds. The default is 1200 (20 minutes), and the constructor's timeout is in minutes,
     * so 30 gives 1800.
     */
    int sessiontimeout = 20*60;

    public JrafCacheHttpSession(HttpSession session, JrafCache jrafCache,Integer timeout) {
        super(session);
        // The cast requires the supplied cache to be a `JrafCacheRedis`. Any other implementation
        // fails here with a `ClassCastException`.
        this.jrafCache=(JrafCacheRedis) jrafCache;
        if(null!=timeout) this.sessiontimeout=timeout*60;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Enumeration<String> getAttributeNames() {
        Map<String,Object> map=(Map<String, Object>) jrafCache.getMap(this.getId());
        // Returns null rather than an empty enumeration when the session has no stored map.
        if(null==map){
            return null;
        }
        return Collections.enumeration(map.keySet());
    }

    @Override
    public Object getValue(String name) {
        return getAttribute(name);
    }

    @Override
    public void putValue(String name, Object value) {
        setAttribute(name,value);
    }

    @Override
    public synchronized void setAttribute(String name, Object value) { 
        // The read-modify-write locks on the interned id string so that concurrent writers to the
        // same session in this JVM do not drop each other's entries. Each write also renews the
        // expiry.
        synchronized (this.getId().intern()) {
        @SuppressWarnings("unchecked")
        Map<String,Object> map=(Map<String, Object>) jrafCache.getMap(this.getId());
        if(null==map){
            map=new HashMap<String, Object>();
        }
        map.put(name, value);
        jrafCache.setMap(this.getId(),sessiontimeout, map);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object getAttribute(String name) {
        Map<String,Object> map=(Map<String, Object>) jrafCache.getMap(this.getId());
        if(null==map){
            return null;
        }
        return map.get(name);
    }

    @Override
    public void invalidate() {
        // The container's own `invalidate` is not called, so only the cached attributes are
        // removed.
        jrafCache.del(this.getId());
        
    }

}
