/*
 * Header section that first gets its fields from the base constructor, then walks the style's
 * field IDs, resolves each to a FieldStyle through the shared PkgConfig, and passes a new Field to
 * addField.
 */
package com.valbetor.jraf.datapackge.PBCccrp;

import com.valbetor.jraf.BimisException;

class HeaderSect extends Sect
{
	protected void finalize()
	{
	
	}
	
	public void load() throws BimisException
	{
		String[] fieldsID = getStyle().getFieldsID();
		for(int i=0; i<fieldsID.length; i++)
		{
			FieldStyle fs = getStyle().getConf().getFieldStyle(fieldsID[i]); 
			Field f = new Field(this ,fs);
			addField(f);
		}
	}
	
	public HeaderSect(Record owner, SectStyle style) throws BimisException
	{
		super(owner, style);
		load();
	}
}
