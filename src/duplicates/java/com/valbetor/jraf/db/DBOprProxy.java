/*
 * Returns the next key a TableGenerator produces for the named table, or -1 after printing a
 * message on any failure.
 */
package com.valbetor.jraf.db;

import com.valbetor.jraf.id.TableGenerator;

public class DBOprProxy {

	private static TableGenerator tbGenerator = new TableGenerator();

	public static long getNextSequenceNumber(String tableName) {
		try {
			return (Long) tbGenerator.generate(tableName);
		} catch (Exception e) {
			System.out.println("获得“" + tableName + "”表的Sequence失败！");
			return -1;
		}
	}

}
