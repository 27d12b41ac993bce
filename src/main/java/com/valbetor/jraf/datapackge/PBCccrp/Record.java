/*
 * Base class for a record made of sections. It holds the owning package, its RecordStyle and an
 * array of sections that grows by one on each addSect. getPkgText joins section texts with the
 * configuration's section separator and returns null if no section was added. getSize adds up the
 * section sizes.
 */
package com.valbetor.jraf.datapackge.PBCccrp;

import com.valbetor.jraf.BimisException;

abstract class Record
{
  private PBCPackage owner;
  private Sect[] sects=null;
  private RecordStyle style;
  
  protected void finalize()
  {
  
  }
  
  public Record(PBCPackage owner, RecordStyle style)
    throws BimisException
  {
    this.style=style;
    this.owner = owner;
  }
  
  public String getPkgText()
    throws BimisException
  {
  	StringBuffer stb = new StringBuffer();

  	if (sects == null)
  		return null;
  	else
  	{
  		for (int i=0; i<sects.length; i++)
		{
			String text = sects[i].getPkgText();
			// The separator goes only before non-empty texts after the first. With separator "|",
			// texts "A", "", "C" give "A|C", while "" and "B" give "|B".
			if (i>0 && text.length()>0)
			{
				stb.append(style.getConf().getSectSeparator());
			}
			stb.append(text);
		}
		return stb.toString();
  	}
  }
  
  public Sect[] getSects()
  {
 	 return sects;
  }
  
  public void setSects(Sect[] newSects)
  {
  		sects = newSects;
  }
  
  public Sect getSect(int index)
    throws BimisException
  {
  	return null;
  }
  
  public void addSect(Sect sect)
    throws BimisException
  {
  	int srclen = 0;
  	if (sects == null)
  	{
  		// The first section creates a one-element array; each later add copies the array into one
  		// that is one element longer.
  		sects = new Sect[1] ;
      		sects[0] = sect;
  	}
  	else
  	{
  		srclen = sects.length;
  		Sect[] destSects = new Sect[srclen+1];
  		System.arraycopy(sects,0,destSects,0,srclen);
  		destSects[srclen] = sect;
  		sects = destSects;
  	}
    }
  
  public RecordStyle getStyle()
  {
  		return style;
  }
  
  public void setStyle(RecordStyle newStyle)
  {
    style = newStyle;
  }
  
  public PBCPackage getOwner()
  {
  	return owner;
  }
  
    /**
     * Sum of section sizes; 0 when no section has been added.
     */
    public int getSize()
    {
  		int size = 0;
  		if (sects == null)
  		{
      		return size;
  		}
  		else
  		{
  			for(int i=0; i<sects.length; i++)
  			{
  				size +=sects[i].getSize();
  			}
  			return size;
      	}
    }
}
