/*
 * Abstract base for data packages: subclasses supply saving to and reading from a file path and
 * writing to and reading from a stream, each failing with BimisException, while the base keeps a
 * size and a type string behind plain accessors.
 */
package com.valbetor.jraf.datapackge;

import com.valbetor.jraf.BimisException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>Title: Bimis数据包</p>
 * <p>Description: 一般业务数据包的基类，其他业务数据包需继承此类</p>
 */
public abstract class DataPackage implements FilePackage, StreamPackage
{
    public DataPackage()
    {
    }

    /**
     * Empty override, so no extra cleanup runs when the object is collected.
     */
    protected void finalize()
    {
    }

    //实现其他数据包可以扩展的方法:保存数据包到文件
    public abstract void saveToFile(String pfile) throws BimisException;

    //实现其他数据包可以扩展的方法:从文件读入数据包生成对象
    public abstract void readFromFile(String fname) throws BimisException;

    //实现数据包可以扩展的方法：将数据包写出到流
    public abstract void writeTo(OutputStream os) throws BimisException;

    //实现数据包可以扩展的方法：从流中生成数据包
    public abstract void readFrom(InputStream is) throws BimisException;

    //要求子类实现所有上面的方法
    //定义获取数据包的基本信息的方法，如：数据包类型
    protected int size;
    protected String type;

    public int getSize()
    {
        return size;
    }
    public void setSize(int newSize)
    {
        size = newSize;
    }
    public String getType()
    {
        return type;
    }
    public void setType(String newType)
    {
        type = newType;
    }
}
