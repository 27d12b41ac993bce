/*
 * ServerFolder presents a user's server-side inbox as a MailFolder whose message lists and counts
 * come mostly from the local table oams_mal_srvmsgs, keyed by the user's id. Before listing or
 * counting, syncMesg starts a background MailSyncDaemon thread for the user unless one with that
 * user's thread name is already running in a shared static thread group. open() lazily obtains the
 * user's MailService and close() releases it; messages are built as ServerMessage objects through
 * that service. Moving a message to a LocalFolder copies it into local storage and deletes the
 * server record, while creating, deleting or updating the folder itself is refused.
 */
package com.valbetor.jraf.mailclient;

import com.sun.mail.pop3.POP3Folder;
import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.db.ConnectionDispenser;
import com.valbetor.jraf.db.DBConnection;
import com.valbetor.jraf.services.BimisUser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.mail.Message;

public class ServerFolder extends MailFolder{
	private MailService service;
	/**
	 * Shared by every instance and created on first sync as a child of the calling thread's group;
	 * running sync threads are found here by name.
	 */
	private static ThreadGroup mThreadGroup = null;
	/**
	 * Prefix joined to the user code to name a user's sync thread, e.g. "jraf_mail-Processor:"
	 * plus code "u01", so a second sync for the same user can be detected.
	 */
	private final static String THREADNAME = "jraf_mail-Processor:";
	
	protected void finalize()
	{
		// close() returns at once unless the folder is open, so only an opened folder releases its
		// service here.
		close();
	}
	public ServerFolder(String folderName,BimisUser user,int upFolderID)
	{
		// The third argument to the parent constructor is fixed at 0; upFolderID is passed through
		// unchanged.
		super(folderName,user,0,upFolderID);
	}
	public static ServerFolder getInfo(BimisUser user,int folderID)
    {
		// folderID indexes MailFolder._sysFolder and also becomes the upFolderID, so an index
		// outside that array throws.
		ServerFolder sf = new ServerFolder(MailFolder._sysFolder[folderID].FolderName,user,folderID);		
        return sf;
    }
	public static boolean create(ServerFolder folder)
    {
        return false;
    }
	public static boolean delete(int folderID,BimisUser user)
    {
        return false;
    }
	public static boolean update(ServerFolder folder)
    {
        return false;
    }
	public boolean exists() {
		return true;
	}

	/**
	 * Safe to call repeatedly: after the first call isOpened is false and later calls return
	 * immediately.
	 */
	public void close() {
		if(!isOpened){
			return;
		}
		
		isOpened = false;
		if(service!=null){
			service.close();
		}
		service = null;
	}

	/**
	 * Returns true without work when already open; returns false, leaving the folder closed, when
	 * no MailService can be obtained for the user.
	 */
	public boolean open() throws BimisException{
		if(isOpened){
			return true;
		}
		if(service==null){
			service = MailService.getInstance(user);
		}
		if(service==null){
			return false;
		}
		if(!service.isConnected()){
		}
		isOpened = true;
		return isOpened;
	}

	public MailFolder[] listSubscribed() throws BimisException {
		return null;
	}

	/**
	 * Opens the folder if needed; returns null when no service could be obtained, otherwise the
	 * user's mail address.
	 */
	public String getFullName() throws BimisException {
		if(!isOpened){
			open();			
		}
		if(service ==null){
			return null;
		}
		return user.getMailAddress();
	}

	public MailMessage getMessage(String msgID) throws BimisException {
		ServerMessage msg = ServerMessage.getInfo(service,0,msgID,user.getUserID());
		msg.setFolder(this);
		return msg;
	}
	public ServerMessage getMessage(int serverid,String msgID) throws BimisException {
		ServerMessage msg = ServerMessage.getInfo(service,serverid, msgID,user.getUserID());
		msg.setFolder(this);
		return msg;
	}
	public MailMessage[] getMessages() throws BimisException {
		return getMessagesByDefaultOrder();
	}
	/**
	 * Starts a sync, then reads uid and srvrid for the user, ordered by the unread column
	 * ascending and then newest send date first. The two lists stay index-aligned, so uid at
	 * position i pairs with the server id at position i.
	 */
	public MailMessage[] getMessagesByDefaultOrder() throws BimisException {
		int serverid =0 ;
		syncMesg();
		ArrayList al = new ArrayList();
		ArrayList ar = new ArrayList();		
		ArrayList sids = new ArrayList();
		ResultSet rs = null;
		PreparedStatement ps = null;
		Connection conn = ConnectionDispenser.getConnection(null,false);
		try {
			StringBuffer sql = new StringBuffer();
			sql = sql.append("select uid,srvrid, unread, senddt")
					 .append(" from oams_mal_srvmsgs where  userid =")
					 .append(this.user.getUserID())
					 .append(" order by unread asc,senddt desc");
			ps = conn.prepareStatement(sql.toString());
			rs = ps.executeQuery();
			if(rs==null || !rs.next()){
				// With no rows the result is null rather than an empty array.
				return null;
			}
			do{
				String uid = rs.getString(1);
				serverid = rs.getInt(2);
				al.add(uid);
				sids.add(new Integer(serverid));
			}while(rs.next());
			
			// The statement is closed before building messages; the finally block releases these
			// resources again.
			rs.close();
			ps.close();
			
			// Rows for which getMessage returns null are skipped, so the array can be shorter than
			// the row count.
			for(int i=0 ; i<al.size() ; i++){
				ServerMessage msg = this.getMessage(((Integer)sids.get(i)).intValue(),(String)al.get(i));
				if(msg != null){
					ar.add(msg);
				}
			}
			return (ServerMessage[])ar.toArray(new ServerMessage[0]);
		} catch (Exception ex) {
			// A BimisException is rethrown with this method added to its path; any other exception
			// is wrapped in a new BimisException.
			if(ex instanceof BimisException){
				((BimisException)ex).addPath("ServerFolder.getMessagesByDefaultOrder()");
				throw (BimisException)ex;
			}else{
				throw new BimisException("0000","取文件夹下所有邮件信息出错!","ServerFolder.getMessagesByDefaultOrder()",ex);
			}
		}finally{
			DBConnection.releaseConnection(null, ps, rs);
		}
	}
	public MailMessage[] getMessages(String[] msgnums) throws BimisException {
		ArrayList ar = new ArrayList();
		// A null id array yields an empty array; every message is looked up with server id 0.
		for(int i=0; msgnums!=null && i<msgnums.length; i++){
			ServerMessage smsg = this.getMessage(0,msgnums[i]);
			if(smsg != null){
				ar.add(smsg);
			}
		}
		return (ServerMessage[])ar.toArray(new ServerMessage[0]);
	}

	/**
	 * Reads messages start through end directly from server 0 and looks up each one's POP3 UID in
	 * that server's inbox to build the ServerMessage.
	 */
	public MailMessage[] getMessages(int start, int end) throws BimisException {
		ArrayList ar = new ArrayList();
		int serverid = 0;
		try{
		Message[] msg =  service.getServer(serverid).getMessages(start,end);
		if(msg.length<1){
			// When the server returns no messages in the range the result is null.
			return null;
		}else{
			String msgid = "";
			for(int i=0; i<msg.length; i++){
				msgid = ((POP3Folder)service.getServer(serverid).getInbox()).getUID(msg[i]);
				ServerMessage smsg = this.getMessage(serverid, msgid);
				ar.add(smsg);
			}
			
		}
		
		return (ServerMessage[])ar.toArray(new ServerMessage[0]);
	}catch(Exception ex)
	{
		if(ex instanceof BimisException){
			((BimisException)ex).addPath("ServerFolder.getMessages()");
			throw (BimisException)ex;
		}else{
			throw new BimisException("ServerFolder.getMessages()",ex);
		}
	}
	}

	public boolean addMessage(MailMessage msg) {
		return false;
	}

	public void setFlags(String[] msgsid, MailFlags flags, char value) {
	}
	/**
	 * Only a nonzero count is cached; while the cached value is 0, each call starts a sync and
	 * queries the table again.
	 */
	public int getNewMessageCount() throws BimisException{
		
		if(newMessageCount != 0){
			return newMessageCount;
		}
		syncMesg();
		
		newMessageCount = this.getLocalNewMessageCount();
		return newMessageCount;
	}
	
	/**
	 * Unlike getNewMessageCount, a sync is started on every call, even when a cached nonzero count
	 * is returned.
	 */
	public int getMessagesCount() throws BimisException {
		
		syncMesg();
			
		if(messagesCount!=0){
			return messagesCount;
		}
		try{		
			this.messagesCount = this.getLocalMessageCount();
			return messagesCount;
		}catch(Exception ex){
			if(ex instanceof BimisException){
				((BimisException)ex).addPath("ServerFolder.getMessagesCount()");
				throw (BimisException)ex;
			}else{
				throw new BimisException("0000","取邮件数出错!","ServerFolder.getMessagesCount()",ex);
			}
		}
	}
	/**************************************
	 * 更新邮件数:从本地数据库取新邮件数
	 *************************************/ 
	private int getLocalNewMessageCount() throws BimisException{
		int cnt = 0;
		ResultSet rs = null;
		PreparedStatement ps = null;
		Connection conn = ConnectionDispenser.getConnection(null,false);
		try {
			StringBuffer sql = new StringBuffer();
			// Counts only this user's rows whose unread column equals '0'.
			sql = sql.append("select count(*) ")
					 .append(" from oams_mal_srvmsgs where unread='0' and  userid ="+this.user.getUserID());
			ps = conn.prepareStatement(sql.toString());
			rs = ps.executeQuery();
			if(rs==null || !rs.next()){
				return 0;
			}
			cnt = rs.getInt(1);
			rs.close();
			return cnt;
		} catch (Exception ex) {
			if(ex instanceof BimisException){
				((BimisException)ex).addPath("ServerFolder.getLocalNewMessageCount()");
				throw (BimisException)ex;
			}else{
				throw new BimisException("0000","取本地邮件新邮件数出错!","ServerFolder.getLocalNewMessageCount()",ex);
			}
		}finally{
			DBConnection.releaseConnection(null, ps, rs);
		}
	}
	/**************************************
	 * 更新邮件数:从本地数据库取本地所有邮件数
	 *************************************/ 
	private int getLocalMessageCount() throws BimisException{
		int cnt = 0;
		ResultSet rs = null;
		PreparedStatement ps = null;
		Connection conn = ConnectionDispenser.getConnection(null,false);
		try {
			StringBuffer sql = new StringBuffer();
			// Counts all of this user's rows, whatever their unread value.
			sql = sql.append("select count(*) ")
					 .append(" from oams_mal_srvmsgs where userid ="+this.user.getUserID());
			ps = conn.prepareStatement(sql.toString());
			rs = ps.executeQuery();
			if(rs==null || !rs.next()){
				return 0;
			}
			cnt = rs.getInt(1);
			rs.close();
			return cnt;
		} catch (Exception ex) {
			if(ex instanceof BimisException){
				((BimisException)ex).addPath("ServerFolder.getLocalNewMessageCount()");
				throw (BimisException)ex;
			}else{
				throw new BimisException("0000","取本地邮件新邮件数出错!","ServerFolder.getLocalNewMessageCount()",ex);
			}
		}finally{
			DBConnection.releaseConnection(null, ps, rs);
		}
	}

	/**
	 * Only a LocalFolder is accepted as target. A LocalMessage is re-filed with this folder
	 * recorded as its previous folder; a ServerMessage is copied into a new LocalMessage, added to
	 * the target, and only then deleted from the server records. Other message types are left
	 * untouched.
	 */
	public void moveMessageTo(MailFolder fd, MailMessage msg) throws BimisException {
		if(fd instanceof LocalFolder == false){
			throw new BimisException("1000","不能向非本地邮箱移动邮件","ServerFolder.moveMessageTo()");
		}
		if(msg instanceof LocalMessage){
			LocalMessage lm = (LocalMessage)msg;
			int prefd = this.getFolderID();
			lm.setPrefolder(prefd);
			msg.setFolder(fd);
			LocalMessage.update(lm);
		}else if(msg instanceof ServerMessage){
			LocalMessage lm = new LocalMessage((ServerMessage)msg);
			lm.setFolder(fd);
			lm.setPrefolder(msg.getFolder().getFolderID());
			LocalMessage.add((LocalFolder)fd, lm);
			ServerMessage.delete((ServerMessage)msg);
		}
	}
	public void moveMessageTo(MailFolder fd, String msgID) throws BimisException {
		ServerMessage msg = this.getMessage(0,msgID);
		// The ServerMessage branch reads the previous folder from msg.getFolder(), so the message
		// must carry this folder.
		msg.setFolder(this);
		moveMessageTo(fd,msg);
	}
	public void moveMessageTo(MailFolder fd, String[] msgIDs) throws BimisException {
		// msgIDs must not be null; each message is fetched with server id 0 and moved in turn.
		for(int i=0; i<msgIDs.length; i++){
			ServerMessage msg = this.getMessage(0,msgIDs[i]);
			moveMessageTo(fd,msg);
		}
	}
	public void setFlags(String[] msgsid, int flag, char value) throws BimisException {
		ServerMessage msg = null;
		// Ids whose lookup returns null are skipped; each found message is updated separately.
		for(int i=0; i<msgsid.length; i++){
			msg = this.getMessage(0,msgsid[i]);
			if(msg!=null){
				this.setFlags(msg,flag,value);
			}
		}
	}

	public void setFlags(ServerMessage msg, int flag, char value) throws BimisException {
		MailFlags mf = null;
		mf = msg.getFlags();
		// The flag is changed on the message's own MailFlags object and then persisted through
		// ServerMessage.update.
		mf.setFlagValue(flag,value);
		ServerMessage.update(msg);
	}
	public void createSubFolder(String folderName) throws BimisException {
		throw new BimisException("1000","收件箱不允许建文件夹!","ServerFolder.createSubFolder()");
	}
	public void delete() throws BimisException {
		throw new BimisException("1000","收件箱不允许删除!","ServerFolder.createSubFolder()");
	}
	private void syncMesg() throws BimisException {
		try{
			// The shared group is created on first use under the calling thread's group.
			if(this.mThreadGroup == null){
				Thread t = Thread.currentThread();
				this.mThreadGroup = new ThreadGroup(t.getThreadGroup(),"jraf_mail_sync");
			}
			int count = mThreadGroup.activeCount();		
			Thread[] threads = new Thread[count];    	
			// only the first "found" slots are filled; activeCount is just an estimate
			int found = mThreadGroup.enumerate(threads,false);        
			for(int i=0 ; i<found ; i++){			
				String name = threads[i].getName();            
				// A running thread named for this user means a sync is already active, so no
				// second daemon is started.
				if(name.equals(THREADNAME+user.getUserCode())){                 
					return;             
				}			
			}
			MailSyncDaemon syncDaemon = new MailSyncDaemon(user);
			// The new thread is placed in the shared group under the per-user name so later calls
			// can find it.
			Thread newThread = new Thread(mThreadGroup,syncDaemon,THREADNAME+user.getUserCode());
			newThread.start();
		}catch(Exception ex){
			if(ex instanceof BimisException){
				((BimisException)ex).addPath("ServerFolder.syncMesg()");
				throw (BimisException)ex;
			}else{
				throw new BimisException("0000","同步邮件服务器与本地邮件信息出错!","ServerFolder.syncMesg()",ex);
			}
		}
	}
		
}
