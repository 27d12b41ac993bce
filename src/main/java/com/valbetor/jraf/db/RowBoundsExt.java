/*
 * Extends MyBatis RowBounds with a settable count, which MybatisDaoImpl reads as the total record
 * count.
 */
package com.valbetor.jraf.db;

import org.apache.ibatis.session.RowBounds;

public class RowBoundsExt extends RowBounds {
	private int count;
	
    public RowBoundsExt(){
    	super();
    }
    
	public RowBoundsExt(int offset, int limit) {
		super(offset, limit);
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
