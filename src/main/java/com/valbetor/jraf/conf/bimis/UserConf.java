/*
 * Plain holder for one user entry. UsersConf.init fills it through the setters instead of parsing
 * the element here; root keeps the source element.
 */
package com.valbetor.jraf.conf.bimis;

import org.jdom.Element;

/**
 * 用户配置节点封装类 <br>
 */
public class UserConf
{
    /**
     * The source user element; attributes beyond those copied into fields can be read through it.
     */
    private Element root = null;

    private String name = null;

    /**
     * Stays false until setEnable is called, and UsersConf keeps only entries where it is true.
     */
    private boolean enable = false;

    private boolean sync = false;

    private String repository = null;

    private String table = null;

    public void setName(String name)
    {
        this.name = name;
    }

    public void setEnable(boolean enable)
    {
        this.enable = enable;
    }

    public void setSync(boolean sync)
    {
        this.sync = sync;
    }

    public void setRepository(String repository)
    {
        this.repository = repository;
    }

    public void setTable(String table)
    {
        this.table = table;
    }

    public String getName()
    {
        return name;
    }

    public boolean isEnable()
    {
        return enable;
    }

    public boolean isSync()
    {
        return sync;
    }

    public String getRepository()
    {
        return repository;
    }

    public String getTable()
    {
        return table;
    }

    public Element getRoot()
    {
        return root;
    }

    public void setRoot(Element root)
    {
        this.root = root;
    }

}
