/*
 * Gives POP3 access to a user's mailbox through JavaMail, as a MailServer subclass. The
 * constructor calls init, which loads host, port, protocol and timeouts from MailConf and the
 * matching mail.pop3.* property names. connect writes them as properties, opens a Store with the
 * user's code and plain password, and keeps the inbox open read-write. Every retrieval method goes
 * through getInbox, which connects lazily, and prefetches UIDs with a FetchProfile before reading
 * them. close closes the inbox with expunge and clears the shared connection state, and finalize
 * calls close.
 */
package com.valbetor.jraf.mailclient;

import com.sun.mail.pop3.POP3Folder;
import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.conf.bimis.MailConf;
import com.valbetor.jraf.services.BimisUser;
import com.valbetor.jraf.util.Log;

import java.util.ArrayList;
import java.util.Properties;

import javax.mail.FetchProfile;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;

/**
 * POP3服务器协议
 */
class POP3Server extends MailServer {
	private static Log log = new Log(POP3Server.class.getName());
 
	/**
	 * Errors from close are only logged here, since finalize cannot throw them.
	 */
	protected void finalize() {
		try  {
			close();
  		}catch(Exception ex) {
  			log.logError(ex.getMessage());
  		}
	}
    
   	public POP3Server(int id,BimisUser user) throws BimisException{
   		// The superclass receives the fixed protocol name "pop3" before init fills in the
   		// configured connection settings.
   		super(id,"pop3",user);
		try{
			init(); 
		}catch(Exception ex){
			if(ex instanceof BimisException){
				((BimisException)ex).addPath("POP3Server()");
				throw (BimisException)ex;
			}
			
			throw new BimisException("0000", "初始化POP3邮件服务出错!","POP3Server()", ex);
		}
 	}
   	public boolean connect() throws BimisException{
   		// An existing connection is reused only when the flag is set and the inbox is also
   		// present; otherwise both are reset and a fresh connection is made.
   		if (isConnected && inbox != null) return true;		
   
		inbox = null;
		isConnected = false;
		
		// System.getProperties returns the JVM-wide property set, so these keys are written
		// globally and the Session reads them from it.
		Properties props = System.getProperties();
		props.put(portpropname,""+port); 
		props.put(connectiontimeoutpropname,""+connectiontimeout); 
		props.put(timeoutpropname,""+timeout); 		 
		props.put(hostpropname,host);
		props.put(protocolpropname,protocol); 
		
		Session session = Session.getInstance(props,null);
		
		Store store = null;
		Folder rf = null;
		
		try {
			//这里要的是inbox,所以转型为POP3Folder			
			store = session.getStore(protocol);
			store.connect(host,user.getUserCode(),user.getPlainPassword());
			rf = store.getDefaultFolder();

			// The first folder listed under the default folder is taken as the inbox, which for
			// POP3 is the single INBOX folder.
			if ((rf.getType() & Folder.HOLDS_FOLDERS) != 0) {
	    		inbox = (POP3Folder)rf.list()[0];
			}
			// Opened READ_WRITE so that close(true) can expunge messages marked deleted.
			if (!inbox.isOpen())inbox.open(Folder.READ_WRITE);			
			isConnected = true;
		}catch (Exception ex) {
			// On any failure the connection is marked down and the error is rethrown with code
			// "0005".
			isConnected = false;
			if(ex instanceof BimisException){
				((BimisException)ex).addPath("POP3Server.connect()");
				throw (BimisException)ex;
			}
			throw new BimisException("0005", "连接邮件服务器出错", "POP3Server.connect()",ex);
		}
		
   		return isConnected;
   	}
    
   	public void close() throws BimisException{
		try {
			// Passing true expunges deleted messages as the folder closes; the fields are reset
			// only if that close succeeds.
			if (inbox != null && inbox.isOpen()) inbox.close(true);
			inbox = null;
			isConnected = false;
		}catch(Exception ex) {
			if(ex instanceof BimisException){
				((BimisException)ex).addPath("POP3Server.close()");
				throw (BimisException)ex;
			}
			throw new BimisException("0006", "关闭邮件服务器连接出错", "POP3Server.close()",ex);
		}
   	}
	
 	/**
 	 * Prefetches the UIDs of every message, then scans them in order and returns the first message
 	 * whose UID equals msgID, or null when none matches.
 	 */
 	public Message getMessage(String msgID)throws BimisException{
 		int cnt = 0;
		ArrayList ar = new ArrayList();
		Message msg = null;
		try {

			Message[] m = getInbox().getMessages();
			FetchProfile fp = new FetchProfile();
			fp.add(UIDFolder.FetchProfileItem.UID);	
			getInbox().fetch(m,fp);
			
			for (int i = 0;i < m.length; i++ ) {
				String  sUID = ((POP3Folder)getInbox()).getUID(m[i]);	
				if(sUID.equals(msgID)){
					return m[i];
				}
			}
			
 		} catch(Exception ex) { 
			if(ex instanceof BimisException){
				((BimisException)ex).addPath("POP3Server.getMessage()");
				throw (BimisException)ex;
			}
			throw new BimisException("0003", "取邮件信息错", "POP3Server.getMessage()" ,ex);
	    }
 		return null;
 	}
 
	public Message[] getMessages()throws BimisException{
		try {
			Message[] m = getInbox().getMessages();
			FetchProfile fp = new FetchProfile();
			fp.add(UIDFolder.FetchProfileItem.UID);
			getInbox().fetch(m,fp);
			return m;	
	        	        
		} catch(Exception ex) {
			if(ex instanceof BimisException){
				((BimisException)ex).addPath("POP3Server.getMessages()");
				throw (BimisException)ex;
			}
			throw new BimisException("0003", "取邮件信息错", "POP3Server.getMessages()" ,ex);
	    }
		
	} 

	/**
	 * start and end are JavaMail message numbers, which start at 1 and include both ends.
	 */
	public Message[] getMessages(int start,int end)throws BimisException{
		try {
			Message[] m = getInbox().getMessages(start,end);
			FetchProfile fp = new FetchProfile();
			fp.add(UIDFolder.FetchProfileItem.UID);
			getInbox().fetch(m,fp);
			return m;	
			 
	        	        
		} catch(Exception ex) {
			if(ex instanceof BimisException){
				((BimisException)ex).addPath("POP3Server.getMessages()");
				throw (BimisException)ex;
			}
			throw new BimisException("0003", "取邮件信息错", "POP3Server.getMessages()" ,ex);
	    }
		
	} 
	
	public Message[] getMessages(String[] msgIDs){
		return null;	
	}
		
	/**
	 * A null inbox triggers connect, so callers need not call connect first.
	 */
	public Folder getInbox()throws BimisException{
		try{
			if (inbox == null) connect();
			return inbox;
		}catch(Exception ex){
			if (ex instanceof BimisException){
	    		((BimisException)ex).addPath("POP3Server.getInbox()");
		 		throw (BimisException)ex;
			}
	    	throw new BimisException("POP3Server.getInbox()",ex);
		}
	}	
  	public int getMessageCount()throws BimisException{
		int msgCnt = 0;
		try{
			msgCnt = getInbox().getMessageCount();
					
		}catch(Exception ex){
			if(ex instanceof BimisException){
				((BimisException)ex).addPath("POP3Server.getMessageCount()");
				throw (BimisException)ex;
			}
			throw new BimisException("0004","取邮件个数错","POP3Server.getMessageCount()",ex);
 		}
		
	    return msgCnt;
	}

 	/**
 	 * Takes the mailbox size from the POP3 folder itself rather than adding up the sizes of the
 	 * messages.
 	 */
 	public int getSize()throws BimisException{
		int msgSize = 0;
		try{
	    	msgSize = ((POP3Folder)getInbox()).getSize();		
		}catch(Exception ex){
			if (ex instanceof BimisException){
	    		((BimisException)ex).addPath("POP3Server.getSize()");
		 		throw (BimisException)ex;
			}
			throw new BimisException("0004","取邮件大小数错","POP3Server.getSize()",ex);
 		}
 		
		return msgSize;			
	}

	/**
	 * Builds the user name from the store's URL joined with "@" to the server name from MailConf;
	 * any exception is swallowed and sURL is returned as it stands, possibly null.
	 */
	public String getURLName(){
		String sURL = null;
		try{
			Store st   = getInbox().getStore();
			sURL = st.getURLName().getUsername(); 
			sURL+="@"+st.getURLName().getHost();
			//取得配置中的服务器名
			MailConf mc = MailConf.getInstance();
		    sURL = st.getURLName().getUsername()+"@"+mc.getServername();
		
		}catch(Exception e){}

		return sURL;	
	}
	
	public boolean sendMsg(MailMessage msgContant){

		return false;	
	}
	
	/**
	 * 取服务器上的所有邮件UID信息
	 */
	public ArrayList getUIDs()throws BimisException {
		
		// The UIDs come back in the same message-number order as getMessages returns them.
		int cnt = 0;
		ArrayList ar = new ArrayList();
		try {

			Message[] m = getInbox().getMessages();
			FetchProfile fp = new FetchProfile();
			fp.add(UIDFolder.FetchProfileItem.UID);	
			getInbox().fetch(m,fp);
			
			for (int i = 0;i < m.length; i++ ) {
				String  sUID = ((POP3Folder)getInbox()).getUID(m[i]);	
				ar.add(sUID);
			}
			
			return ar;

		}catch(Exception ex) {
			if(ex instanceof BimisException){
				((BimisException)ex).addPath("POP3Server.getUIDs()");
				throw (BimisException)ex;
			}
			// The message of a non-Bimis failure is logged before it is wrapped with code "0007".
			log.logError(ex.getMessage()); 
			throw new BimisException("0007", "取邮件UID信息错", "POP3Server.getUIDs()",ex);
		}
	}

  
	private void init()throws BimisException{
		try{  
			//如果已经初始化，返回
			if(host != null) return;
			
			MailConf  mc  = MailConf.getInstance();		 	
			port = mc.getPop3serverport();
    		portpropname = "mail.pop3.port";
		    host = mc.getPop3ServerHost();
		    hostpropname = "mail.pop3.host";
		    protocol = mc.getPop3Protocol();
		    protocolpropname = "mail.pop3.protocol";
		    connectiontimeout = mc.getPop3ConnectionTimeOut();
		    connectiontimeoutpropname  = "mail.pop3.connectiontimeout";
		    timeout = mc.getPop3TimeOut();
		    timeoutpropname =  "mail.pop3.timeout";
		}catch(Exception ex){

			if(ex instanceof BimisException){
				((BimisException)ex).addPath("POP3Server.init()");
				throw (BimisException)ex;
			}
			
			throw new BimisException("0000","初始化POP3邮件服务出错!", "POP3Server.init()",ex);
		} 
	} 
}
