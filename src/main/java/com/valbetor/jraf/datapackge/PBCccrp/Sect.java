/*
 * Base class for a section of a record. It holds the owning record, its SectStyle and an array of
 * fields built from the style when the object is constructed. init sizes the array to the style's
 * field count and creates each Field with the FieldStyle found, through the shared configuration,
 * for the id at that position. getPkgText joins field texts with the field separator, getSize adds
 * up field sizes, and getField finds a field by position or by id.
 */
package com.valbetor.jraf.datapackge.PBCccrp;

import com.valbetor.jraf.BimisException;

abstract class Sect
{
  private Record owner;
  private Field[] fields;
  /**
   * 该段的风格信息
   */
  private SectStyle style;
  
  private void init()
  {
  	// The style must be set before init runs, which the constructor guarantees by assigning it
  	// first. A style with no field ids gives an empty array.
  	fields = new Field[style.getFieldsCount()];
  	for (int i=0; i<fields.length; i++)
  	{
  		// getFieldStyle returns null for an id the configuration lacks, and that null goes into
  		// the Field as it is.
  		fields[i] = new Field(this,
  				      style.getConf().getFieldStyle(style.getFieldID(i)));
  	}
  }
  
  protected void finalize()
  {
  
  }
  
  public Sect(Record owner, SectStyle style)
  {
    this.style = style;
    this.owner = owner;
    init();
  }
  
  public Record getOwner()
  {
  	return owner;
  }
  
  public Field[] getFields()
  {
    	return this.fields;
  }
  
    public int getSize()
    {
    	int size = 0;
  		if (null == fields)
  		{
      		return size;
  		}
  		else
  		{
  			for (int i=0; i<fields.length; i++)
  			{
  				size+=fields[i].getSize();
  			}
  			return size;
      	}
    }
  
  public void setFields(Field[] newFields)
  {
  		fields = newFields;
  }
  
  public String getPkgText()
    throws BimisException
  {
  	StringBuffer stb = new StringBuffer();

  	if (fields == null)
  		return null;
  	else
  	{
  		for (int i=0; i<fields.length; i++)
		{
			String text = fields[i].getPkgText();
			// As in Record, the separator goes only before non-empty texts after the first. With
			// separator "|", "A", "", "C" become "A|C".
			if (i>0 && text.length()>0)
			{
				stb.append(style.getConf().getFieldSeparator());
			}
			stb.append(text);
		}
		return stb.toString();
  	}
  }

  public void setPkgText(String formatedValue)
    throws BimisException
  {

  }
  
  public Field getField(int index)
  {
  	// No bounds check, so an index outside 0..length-1 throws ArrayIndexOutOfBoundsException.
  	return fields[index];
  }
  
  public Field getField(String id)
  {
  	if (fields == null)
  		return null;
  	else
  	{
  		for (int i=0; i<fields.length; i++)
  		{
  			// Linear search that returns the first field with a matching id, or null.
  			if (fields[i].getID().equals(id))
  				return fields[i];
  		}
  		return null;
  	}
  }
  
  public void addField(Field field)
    throws BimisException
  {
  }
  
  public void setStyle(SectStyle newStyle)
  {
    style = newStyle;
  }
  
  public SectStyle getStyle()
  {
      return style;
  }
}
