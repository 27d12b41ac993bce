/*
 * Builds the package header record: the constructor immediately calls loadFromPkg, which creates
 * one HeaderSect for each sect ID the record style lists and adds them in that order.
 */
package com.valbetor.jraf.datapackge.PBCccrp;

import com.valbetor.jraf.BimisException;

/**
 * <p>Title: Bimis数据包</p>
 * <p>Description: 人行SynPro格式数据包</p>
 */
class HeaderRecord extends Record
{
    protected void finalize()
    {
    }

    //从默认值装载数据
    public void loadFromPkg() throws BimisException
    {
        //为表头生成数据段
        //按照配置文件定义装入数据段
        PkgConfig pkgconf = this.getStyle().getConf();
        String[] sectsID = this.getStyle().getSects();
        for (int i = 0; i < sectsID.length; i++ )
        {
            SectStyle ss = pkgconf.getSectStyle(sectsID[i]);
            HeaderSect sect = new HeaderSect(this, ss);
            // Each call appends, so calling loadFromPkg again after construction adds a second
            // copy of every sect.
            addSect(sect);
        }
    }

    //构建函数
    public HeaderRecord(PBCPackage owner, RecordStyle style) throws
        BimisException
    {
        super(owner, style);
        //初始表头对象
        loadFromPkg();
    }

}
