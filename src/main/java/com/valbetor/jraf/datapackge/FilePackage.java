package com.valbetor.jraf.datapackge;

import com.valbetor.jraf.BimisException;

/**
 * <p>Title: Bimis</p>
 * <p>Description: 要提供保存的数据包实现此接口</p>
 */
//文本型数据包的公共方法
public interface FilePackage
{
    //保存数据包到文件
    public abstract void saveToFile(String pfile) throws BimisException;
    //从文件读入数据包生成对象
    public abstract void readFromFile(String fname) throws BimisException;
}
