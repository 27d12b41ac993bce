/*
 * Gives one user a view of their mail folders and moves or copies messages between them. The
 * folder list holds the system folders followed by each one's subscribed subfolders. It stays
 * cached until reFreshFolders clears and rebuilds it. getFolder finds a cached entry by id but
 * returns a newly loaded ServerFolder or LocalFolder of the same type. moveMsg and copyMsg open
 * both folders on demand, and moveMsg deletes the source message only after the target accepts it.
 */
package com.valbetor.jraf.mailclient;

import com.valbetor.jraf.BimisException;
import com.valbetor.jraf.services.BimisUser;

import java.util.ArrayList;

public class MailStore {

    /**
     * Stays 0 when the store is built from a BimisUser; only the int constructor and setUserID set
     * it.
     */
    private int userID = 0;
    private BimisUser user = null;
    /**
     * Null means not yet loaded; listFolders fills it and reFreshFolders resets it.
     */
    private ArrayList mailfolders = null;
    //方法

    protected MailStore(int userID) throws BimisException {
        this.userID = userID;
        try {
            // A BimisException from the lookup gets this path added; any other failure is wrapped
            // with code "0000".
            this.user = BimisUser.getInfo(userID);
        } catch (Exception ex) {
            if (ex instanceof BimisException) {
                ((BimisException) ex).addPath("MailStore()");
                throw (BimisException) ex;
            } else {
                throw new BimisException("0000", "取用户信息出错!", "MailStore()", ex);
            }
        }
    }

    protected MailStore(BimisUser user) {
        this.user = user;
    }

    protected void finalize() throws BimisException {

    }

    protected ArrayList getSysFolders() {
        return MailFolder.getSysFolders(this.user);
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int newUserID) {
        userID = newUserID;
    }

    public MailFolder[] listFolders() throws BimisException {

        ArrayList ar = null;

        if (mailfolders == null) {
            mailfolders = getSysFolders();
            // The array is taken before subfolders are appended, so listSubscribed runs only on
            // system folders and only one level of subfolders is added.
            MailFolder[] mfs = (MailFolder[]) mailfolders.toArray(new MailFolder[0]);
            for (int i = 0; i < mfs.length; i++) {
                MailFolder[] mfss = mfs[i].listSubscribed();
                if (mfss != null) {
                    for (int j = 0; j < mfss.length; j++) {
                        this.mailfolders.add(mfss[j]);
                    }
                }
            }
        }
        // A new array is returned each call, so callers cannot change the cached list through it.
        return (MailFolder[]) mailfolders.toArray(new MailFolder[0]);
    }

    public MailFolder getFolder(int folderID) throws BimisException {
        MailFolder mf = null;
        if (this.mailfolders == null) {
            // Loads the list on first use, which can throw through listFolders.
            this.reFreshFolders();
        }
        if (this.mailfolders != null) {
            for (int i = 0; i < this.mailfolders.size(); i++) {
                mf = (MailFolder) this.mailfolders.get(i);
                if (mf.getFolderID() == folderID) {
                    // The cached entry's type only chooses which getInfo call reloads the folder,
                    // so callers get a fresh object rather than the cached one.
                    if (mf instanceof ServerFolder) {
                        ServerFolder sf = ServerFolder.getInfo(this.user, folderID);
                        mf = sf;
                        return mf;
                    } else {
                      LocalFolder lf = LocalFolder.getInfo(this.user, folderID);
                    mf = lf;
                    return mf;
          }
                }
                // Resets the candidate so the method returns null when no id matches.
                mf = null;
            }
            return mf;
        }
        return mf;
    }

    public boolean moveMsg(int fromFolderID, int toFolderID, String msgID) throws BimisException {

        MailFolder mff = this.getFolder(fromFolderID);
        if (mff == null) {
            return false;
        }
        // Each folder is opened only when it is not already open; a failed open gives false before
        // the message is touched.
        if ((!mff.isOpen()) && (!mff.open())) {
            return false;
        }
        MailFolder mft = this.getFolder(toFolderID);
        if (mft == null) {
            return false;
        }
        if ((!mft.isOpen()) && (!mft.open())) {
            return false;
        }
        MailMessage m = mff.getMessage(msgID);
        if (m == null) {
            return false;
        }
        // Deletion comes after a successful add, so a failure at any earlier step leaves the
        // message in the source folder.
        if (!mft.addMessage(m)) {
            return false;
        }
        // Only LocalMessage and ServerMessage are deleted; a message of another type is added to
        // the target, left in the source, and true is still returned.
        if (m instanceof LocalMessage) {
            LocalMessage.delete(msgID, this.user.getUserID());
        }
        if (m instanceof ServerMessage) {
            ServerMessage.delete((ServerMessage) m);
        }
        return true;
    }

    public boolean copyMsg(int fromFolderID, int toFolderID, String msgID) throws BimisException {

        MailFolder mff = this.getFolder(fromFolderID);
        if (mff == null) {
            return false;
        }
        if ((!mff.isOpen()) && (!mff.open())) {
            return false;
        }
        MailFolder mft = this.getFolder(toFolderID);
        if (mft == null) {
            return false;
        }
        if ((!mft.isOpen()) && (!mft.open())) {
            return false;
        }
        MailMessage m = mff.getMessage(msgID);
        if (m == null) {
            return false;
        }
        // Same steps as moveMsg, but the source message is never deleted.
        if (!mft.addMessage(m)) {
            return false;
        }
        return true;
    }

    public static MailStore getInstance(int userID) throws BimisException {
        MailStore ms = new MailStore(userID);
        return ms;
    }

    public static MailStore getInstance(BimisUser user) {
        MailStore ms = new MailStore(user);
        return ms;
    }

    public void reFreshFolders() throws BimisException {
        // Clearing the cache first makes listFolders rebuild it from the system folders.
        this.mailfolders = null;
        this.listFolders();
    }

    public MailMessage getMessage(MailFolder folder, String msgID) throws BimisException {
        if (folder == null) {
            return null;
        }
        // A null folder or one that cannot be opened gives null, not an exception.
        if ((!folder.isOpen()) && (!folder.open())) {
            return null;
        }
        return folder.getMessage(msgID);
    }

    public BimisUser getUser() {
        return user;
    }

}
