/*
 * Reconciles the locally stored message UIDs of one user with the UIDs currently held on that
 * user's mail server, as a Runnable task inside one Jraf transaction. run opens a session, takes
 * its "mail" sub-session, begins a transaction, obtains and connects the user's MailService, then
 * calls syncMesg. syncMesg compares the two UID lists, fetches info for server UIDs not yet
 * recorded and deletes local rows whose UIDs the server no longer has. Exceptions are never thrown
 * out of run.
 */
package com.valbetor.jraf.mailclient;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.db.ConnectionDispenser;
import com.valbetor.jraf.db.DBConnection;
import com.valbetor.jraf.services.BimisUser;
import com.valbetor.jraf.services.JrafSession;
import com.valbetor.jraf.services.JrafSessionFactory;
import com.valbetor.jraf.util.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

public class MailSyncDaemon implements Runnable{

	private static Log log = new Log(MailSyncDaemon.class.getName());
	
	MailService service = null;
	BimisUser user = null;
	
	public MailSyncDaemon(BimisUser user){
		this.user = user;
	}
	
	public void run() {
		JrafSession jrafsession = null;
		try {
			jrafsession = JrafSessionFactory.getInstance().openSession();
			jrafsession.getSubSession("mail");
			jrafsession.beginTransaction();
			service = MailService.getInstance(this.user);
			// These early returns skip commitTransaction; the finally block still runs and closes
			// the session.
			if(null == service){
				return ;
			}
			
			if(!service.connect()){
				return ;
			}
			syncMesg();
			jrafsession.commitTransaction();
		}catch (Exception ex) {
			try {
				if(jrafsession != null) jrafsession.rollbackTransaction();
			}catch (Exception e) {}
			// A BimisException only gets this method added to its path, while any other exception
			// is logged; either way run returns quietly.
			if(ex instanceof BimisException){
				((BimisException)ex).addPath("MailSyncDaemon.run()");
			}else{
				log.logError(ex);
			}
			return;
		}finally {
			if(jrafsession != null){
				// Runs on every exit, including the early returns and the failure path, so the
				// session is closed exactly once.
				jrafsession.rollbackIfExist();
				jrafsession.close();
			}
		} 
	}
	
	
	/**
	 * 同步服务器与本地UID
	 *
	 */
	private void syncMesg()throws BimisException{
		// Two passes over the lists: for local [a,b] and server [b,c], c is fetched through
		// ServerMessage.getInfo and a is deleted locally, while b is left alone. Both contains
		// checks are linear scans.
		try{
			ArrayList luids = getLocalUIDs();
			ArrayList suids = getServerUIDs();
			

			for(int i=0;i<suids.size();i++){
				if(luids.contains(suids.get(i))){
					//以前已经下载过，跳过
				}else{
					ServerMessage.getInfo(service,0,(String)suids.get(i),user.getUserID());
				}
			}
			
			for(int i=0;i<luids.size();i++){
				
				if(suids.contains(luids.get(i))){
					//如果没删除过
				}else{
					//如果server已经删除，则把本地也删除
					this.delLocalUID((String)luids.get(i));
				}
			}
			
		}catch(Exception ex){
			// A BimisException is passed on with this method added to its path; anything else is
			// wrapped with code "0000".
			if (ex instanceof BimisException){
				((BimisException)ex).addPath("MailSyncDaemon.syncMesg()");
		 		throw (BimisException)ex;
			}
			
			throw new BimisException("0000","同步邮件服务器与本地邮件信息出错!", "MailSyncDaemon.syncMesg()",ex);
		}
	}
	
	/**
	 * 取本地邮件UID信息
	 */
	private ArrayList getLocalUIDs() throws BimisException {
		ArrayList al = new ArrayList();
		ResultSet rs = null;
		PreparedStatement ps = null;
		Connection conn = null;
		String uid;
		try {
			// The mail sub-session opened in run is looked up again through the current root
			// session, so this query uses that session's connection.
			JrafSession mailSession = JrafSession.getCurrentRootSession().getSubSession("mail");
    		conn = mailSession.getConnection();
			StringBuffer sql = new StringBuffer();
			sql = sql.append("select uid").append(" from oams_mal_srvmsgs where  userid =" + user.getUserID());
			ps = conn.prepareStatement(sql.toString());
			rs = ps.executeQuery();
			// With no result set the empty list is returned.
			if (rs == null)return al;
			
			while(rs.next()){

				uid = rs.getString(1);
				al.add(uid);
				
			}
			rs.close();
			return al;

		}catch (Exception ex) {
			if(ex instanceof BimisException){
				((BimisException)ex).addPath("MailSyncDaemon.getLocalUIDs()");
				throw (BimisException)ex;
			}
			
			throw new BimisException("0000","取本地邮件UIDS出错!", "MailSyncDaemon.getLocalUIDs()",ex);
		}finally {
			// The connection is passed as null, so only the statement and result set are released
			// and the connection stays with the session.
			DBConnection.releaseConnection(null, ps, rs);
		} 

	}
	
	private ArrayList getServerUIDs() throws BimisException{
		// Delegates to the MailServer held by the service, for example POP3Server.getUIDs.
		return service.getServer().getUIDs();
	}
	
	private  void delLocalUID(String uid)throws BimisException{
		PreparedStatement ps = null;
		Connection conn = null;
		// Unlike getLocalUIDs, this takes its connection from ConnectionDispenser rather than from
		// the mail sub-session.
		conn = ConnectionDispenser.getConnection(null,false);
		try{	
			StringBuffer sql = new StringBuffer();
			sql = sql.append("delete from oams_mal_srvmsgs where uid=? and  userid =" + user.getUserID());
			ps = conn.prepareStatement(sql.toString());
			ps.setString(1, uid);
			ps.execute(); 
		}catch(Exception ex){
			if(ex instanceof BimisException){
				((BimisException)ex).addPath("MailSyncDaemon.delLocalUID()");
				throw (BimisException)ex;
			}
			throw new BimisException("0000","删除本地邮件出错!", "MailSyncDaemon.delLocalUID()",ex);
		}finally{
			// Only the statement is released here.
			DBConnection.releaseConnection(null,ps,null);
		}
	}
}
