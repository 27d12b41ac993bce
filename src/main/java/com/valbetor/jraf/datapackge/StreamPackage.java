package com.valbetor.jraf.datapackge;

import com.valbetor.jraf.BimisException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>Title: Bimis</p>
 * <p>Description: 提供从/到流的方式实现保存的数据包实现此接口</p>
 */
public interface StreamPackage
{
    //将数据包写出到流
    public abstract void writeTo(OutputStream os) throws BimisException;
    //从流中生成数据包
    public abstract void readFrom(InputStream is) throws BimisException;
}
