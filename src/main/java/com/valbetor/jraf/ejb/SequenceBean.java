/*
 * Maps one seq_block row to a bean-managed entity. The container calls ejbLoad to read idx into
 * the model by the name primary key, business calls change the model in memory, and ejbStore
 * writes idx back. Each helper borrows a fresh connection from DBConnection and releases it before
 * returning, so no connection is held between calls.
 */
package com.valbetor.jraf.ejb;

import com.valbetor.jraf.db.DBConnection;
import com.valbetor.jraf.ejb.interfaces.SequenceModel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.NoSuchEntityException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;

/**
 * 序列实体Bean(Bean管理持久化)，组件接口为ejb.interfaces.Sequence/SequenceLocal，主键为序列名称。
 * <p>
 * 一个序列是seq_block表的一行(SequenceModel: name为主键，idx为下一个可分配的号)，与id.TableGenerator共用该表，
 * 新建的序列从1开始。
 * </p>
 */
public class SequenceBean implements EntityBean {

	private EntityContext ctx;
	private SequenceModel model = new SequenceModel();

	/**
	 * 把序列的当前值加上increment，返回加后的值
	 */
	public long getValueAfterIncrementingBy(int increment) {
		// Only the in-memory model changes here; the new value reaches the table when the
		// container calls ejbStore. With idx 1 and increment 1 the method returns 2.
		model.setIndex(model.getIndex() + increment);
		return model.getIndex();
	}

	public String ejbCreate(String name) throws CreateException {
		try {
			// A duplicate name or any other insert failure surfaces as CreateException carrying
			// the SQL message.
			update("insert into seq_block (idx,name) values (?,?)", 1L, name);
		} catch (SQLException e) {
			throw new CreateException("创建序列" + name + "失败:" + e.getMessage());
		}
		model = new SequenceModel(1L, name);
		return name;
	}

	public void ejbPostCreate(String name) {
	}

	public String ejbFindByPrimaryKey(String primaryKey) throws FinderException {
		try {
			// The finder only checks that the row exists; the value itself is read later in
			// ejbLoad.
			if (select(primaryKey) == null) {
				throw new ObjectNotFoundException("序列" + primaryKey + "不存在");
			}
		} catch (SQLException e) {
			throw new FinderException("查找序列" + primaryKey + "失败:" + e.getMessage());
		}
		return primaryKey;
	}

	public void ejbLoad() {
		String name = (String) ctx.getPrimaryKey();
		try {
			Long idx = select(name);
			if (idx == null) {
				// NoSuchEntityException extends EJBException, so a row that disappeared after the
				// finder ran surfaces unchecked.
				throw new NoSuchEntityException("序列" + name + "不存在");
			}
			model = new SequenceModel(idx.longValue(), name);
		} catch (SQLException e) {
			throw new EJBException(e);
		}
	}

	public void ejbStore() {
		try {
			update("update seq_block set idx=? where name=?", model.getIndex(), model.getName());
		} catch (SQLException e) {
			throw new EJBException(e);
		}
	}

	public void ejbRemove() throws RemoveException {
		try {
			// A null idx makes the name the first parameter, matching the delete's single
			// placeholder.
			update("delete from seq_block where name=?", null, (String) ctx.getPrimaryKey());
		} catch (SQLException e) {
			throw new RemoveException("删除序列" + ctx.getPrimaryKey() + "失败:" + e.getMessage());
		}
	}

	public void setEntityContext(EntityContext ctx) {
		this.ctx = ctx;
	}

	public void unsetEntityContext() {
		ctx = null;
	}

	public void ejbActivate() {
	}

	public void ejbPassivate() {
	}

	/** 取序列的idx，没有该序列时返回null */
	private static Long select(String name) throws SQLException {
		Connection conn = DBConnection.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select idx from seq_block where name=?");
			ps.setString(1, name);
			rs = ps.executeQuery();
			// Returns null rather than 0 for a missing row so callers can tell an absent sequence
			// from a stored zero.
			return rs.next() ? Long.valueOf(rs.getLong(1)) : null;
		} finally {
			DBConnection.releaseConnection(conn, ps, rs);
		}
	}

	/** 执行sql，参数依次为idx(为null时不设)和name */
	private static void update(String sql, Long idx, String name) throws SQLException {
		Connection conn = DBConnection.getConnection();
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			int i = 1;
			// Parameters are bound as idx then name, so the insert and update must list their
			// placeholders in that order.
			if (idx != null) {
				ps.setLong(i++, idx.longValue());
			}
			ps.setString(i, name);
			ps.executeUpdate();
		} finally {
			DBConnection.releaseConnection(conn, ps, null);
		}
	}
}
