/*
 * Keeps the read and unread lists of stored messages as in-memory mirrors of the "message" table
 * in Static.dataBase. Each method that changes the table writes the change first, then reloads the
 * affected list or lists through getFromDB. A username set before loading restricts results to
 * bells linked to that contact. Combined positions list unread messages before read ones. The
 * static notify methods send a two-letter code to every monitor device linked to a bell.
 */
package com.zentaria.ipdoor.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zentaria.ipdoor.services.NotificationSender;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class IpdoorMessages implements Serializable {
	public final static int STATUS_UNREAD=0, STATUS_READ=1;
	/**
	 * Inner, non-static class: index holds the database _id. deviceId is copied from mySelfId at
	 * load time.
	 */
	public class IpdoorMessage implements Serializable{
		public int index;
		public int status;
		public int bell;
		public int deviceId;
		public byte[] thumbnail;
		public long time;
		public String path;
		IpdoorMessage(int index,int status,long time,int bell,String path,int deviceId,byte[] thumbnail){
			this.index=index;
			this.status=status;
			this.bell=bell;
			this.time=time;
			this.path=path;
			this.deviceId=deviceId;
			this.thumbnail=thumbnail;
		}
		private static final long serialVersionUID = -4093416933021675380L;
	}
	private static final long serialVersionUID = -776665072055288230L;
	/**
	 * Filled only by getFromDB, in ascending message_time order as the query returns them, until a
	 * sort method reorders them.
	 */
	ArrayList<IpdoorMessage> read=new ArrayList<IpdoorMessage>(),unread=new ArrayList<IpdoorMessage>();
	int mySelfId;
	String userName;
	/**
	 * When false, getFromDB leaves every thumbnail null and skips reading the .jpg files.
	 */
	boolean enableThumb=true;
	public void setUsername(String us){
		userName=us;
	}
	
	public void setMySelf(int id){
		mySelfId=id;
	}
	
	public void disableThumb(){
		enableThumb=false;
	}
	
	/**
	 * Clears and refills one list. STATUS_UNREAD selects unread, and any other value selects read.
	 * With userName set, the query joins message to contact through bell_contact and binds the
	 * name as an argument.
	 */
	public void getFromDB(int readWantToDisplay){
		ArrayList<IpdoorMessage> msg;
		if(readWantToDisplay == STATUS_UNREAD)
			msg=unread;
		else
			msg=read;
		msg.clear();
		Cursor messageCursor;
		if(userName!=null)
			messageCursor = Static.dataBase.query("message,contact,bell_contact", new String[] {"message._id","message_status","message_time","message_bell","message_path"}, 
				"message_status="+readWantToDisplay+
				" AND message_bell = bell_contact_bell AND contact._id = bell_contact_contact AND contact_user_name = ?", new String[] {userName}, null, null, "message_time");
		else
			messageCursor = Static.dataBase.query("message", new String[] {"_id","message_status","message_time","message_bell","message_path"}, 
					"message_status = "+readWantToDisplay, null, null, null, "message_time");
		if(messageCursor.moveToFirst())
		do{
			
			String path=messageCursor.getString(messageCursor.getColumnIndex("message_path"));
			byte[] thumbnail=null;
			if(enableThumb)
			{
				// The buffer is sized by File.length, which is 0 for a missing file. A missing
				// image therefore leaves an empty array after the printed FileNotFoundException.
				File img=new File(path+".jpg");
				thumbnail=new byte[(int)img.length()];
				try {
					InputStream in = new FileInputStream(img);
					in.read(thumbnail);
					in.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Column 0 is message._id in both query forms.
			msg.add(new IpdoorMessage(messageCursor.getInt(0),messageCursor.getInt(messageCursor.getColumnIndex("message_status")),
									  messageCursor.getLong(messageCursor.getColumnIndex("message_time")),messageCursor.getInt(messageCursor.getColumnIndex("message_bell")),
									  path,mySelfId,thumbnail));
		}while(messageCursor.moveToNext());
		messageCursor.close();
	}
	
	public void getFromDB(){
		getFromDB(STATUS_READ);
		getFromDB(STATUS_UNREAD);
	}
	
	/**
	 * New rows are always unread. Only the unread list is reloaded, and insertOrThrow propagates a
	 * failed insert.
	 */
	public void addToDB(long timestamp,int bell,String filename) {
		ContentValues newMessage= new ContentValues();
		newMessage.put("message_time", timestamp);
		newMessage.put("message_path", filename);
		newMessage.put("message_bell", bell);
		newMessage.put("message_status", 0); //0==unread
		Static.dataBase.insertOrThrow("message",null ,newMessage);
		getFromDB(STATUS_UNREAD);
	}
	
	/**
	 * Copies the first unread message with this timestamp onto another bell, sharing the same
	 * media path. If no unread message matches, nothing is inserted.
	 */
	public void cloneMessageToBell(long timestamp,int bell,boolean read){
		IpdoorMessage oldMessage = findUnreadByTime(timestamp);
		if(oldMessage!=null) {
			String oldPath=oldMessage.path;
			ContentValues newMessage= new ContentValues();
			newMessage.put("message_time", timestamp);
			newMessage.put("message_path", oldPath);
			newMessage.put("message_bell", bell);
			newMessage.put("message_status", read?1:0); //0==unread
			Static.dataBase.insertOrThrow("message",null ,newMessage);
			getFromDB();
		}
	}
	
    IpdoorMessage findUnreadByTime(long timestamp){
		for(IpdoorMessage msg: unread){
			if(msg.time==timestamp)
				return msg;
		}
		return null;
	}
	
	
	public IpdoorMessage findReadById(int id){
		for(IpdoorMessage msg: read){
			if(msg.index==id)
				return msg;
		}
		return null;
	}
	
	/**
	 * Removes only from memory, never from the database. The read list is searched first.
	 * Returning right after remove keeps the foreach from continuing over a changed list.
	 */
	void removeById(int id){
		int i=0;
		for(IpdoorMessage msg:read){
			if(msg.index==id){
				read.remove(i);
				return;
			}
			i++;
		}
		i=0;
		for(IpdoorMessage msg:unread){
			if(msg.index==id){
				unread.remove(i);
				return;
			}
			i++;
		}
	}

	/**
	 * Deletes every message on bell 0. With withFiles, the media named by each path's last segment
	 * is removed from the app files directory first, so "/a/b/clip" deletes "clip.mp4" and
	 * "clip.jpg".
	 */
	void deleteProxFromDB(Context cntx,boolean withFiles){
		if(withFiles)
		{
			Cursor proxMessageCursor = Static.dataBase.query("message", new String[] { "message_path" }, "message_bell = 0", null, null, null, null);
			if(proxMessageCursor.moveToFirst())
				do{
					String path=proxMessageCursor.getString(0);
					cntx.deleteFile(path.substring(path.lastIndexOf('/')+1)+".mp4");
					cntx.deleteFile(path.substring(path.lastIndexOf('/')+1)+".jpg");
				}while(proxMessageCursor.moveToNext());
			proxMessageCursor.close();
		}
		Static.dataBase.delete("message", "message_bell = 0", null);
		getFromDB();
		
	}
	
	/**
	 * id must be the _id of a message in the read list, or msg is null and the query line throws.
	 * Files are kept while another row, such as a clone, shares the same path. On A33 the audio
	 * file is .wav instead of .mp4.
	 */
	public void deleteFromDB(Context cntx,int id) {
		IpdoorMessage msg=findReadById(id);
		Cursor sameVideoMsg = Static.dataBase.query("message", new String[] {"_id"}, "message_path=? AND _id != "+msg.index, new String[] {msg.path}, null, null, null);
		if(sameVideoMsg.getCount()==0){
			if(Static.isA33())
				cntx.deleteFile(msg.path.substring(msg.path.lastIndexOf('/')+1)+".wav");
			else
				cntx.deleteFile(msg.path.substring(msg.path.lastIndexOf('/')+1)+".mp4");
			cntx.deleteFile(msg.path.substring(msg.path.lastIndexOf('/')+1)+".jpg");
		}
		sameVideoMsg.close();
		Static.dataBase.delete("message", "_id="+msg.index, null);
		getFromDB(STATUS_READ);
	}
	
	/**
	 * id is a position in the unread list, not a database id. The database _id of that message is
	 * returned after both lists reload.
	 */
	int setReadToDB(int id){
		int index=unread.get(id).index;
		ContentValues cv = new ContentValues();
		cv.put("message_status", 1);
		Static.dataBase.update("message", cv, "_id="+index, null);
		getFromDB();
		return index;
	}
	
	int getReadNumber(){
		return read.size();
	}
	
	int getUnreadNumber(){
		return unread.size();
	}
	
	int getTotNumber(){
		return read.size()+unread.size();
	}
	
	IpdoorMessage getRead(int i){
		return read.get(i);
	}
	
	IpdoorMessage getUnread(int i){
		return unread.get(i);
	}
	
	/**
	 * Unread messages come first. With 3 unread and 2 read, i=4 returns read[1] and i=5 returns
	 * null.
	 */
	IpdoorMessage get(int i){
		int n=getTotNumber();
		if(i>=n)
			return null;
		if(i>=unread.size())
			return getRead(i-unread.size());
		else
			return getUnread(i);
	}
	
	/**
	 * Compares explicitly instead of subtracting, which could overflow when converting the long
	 * difference to int.
	 */
	int messageTimeCompare(IpdoorMessage a,IpdoorMessage b){
		if(a.time==b.time)return 0;
		if(a.time>b.time)return 1;
		return -1;
	}
	
	void sortUnread(){
		Collections.sort(unread, new Comparator<IpdoorMessage>() {
			@Override
			public int compare(IpdoorMessage lhs,IpdoorMessage rhs) {
				return messageTimeCompare(lhs, rhs);
			}});
	}
	
	void sortRead(){
		Collections.sort(read, new Comparator<IpdoorMessage>() {
			@Override
			public int compare(IpdoorMessage lhs,IpdoorMessage rhs) {
				return messageTimeCompare(lhs, rhs);
			}});
	}
	
	void sort(){
		sortUnread();
		sortRead();
	}
	
	/**
	 * Swapping the arguments gives newest-first order.
	 */
	void reverseSortUnread(){
		Collections.sort(unread, new Comparator<IpdoorMessage>() {
			@Override
			public int compare(IpdoorMessage lhs,IpdoorMessage rhs) {
				return messageTimeCompare(rhs, lhs);
			}});
	}
	
	void reverseSortRead(){
		Collections.sort(read, new Comparator<IpdoorMessage>() {
			@Override
			public int compare(IpdoorMessage lhs,IpdoorMessage rhs) {
				return messageTimeCompare(rhs, lhs);
			}});
	}
	
	void reverseSort(){
		reverseSortUnread();
		reverseSortRead();
	}
	
	public IpdoorMessagesInfo getInfo(){
		IpdoorMessagesInfo ret = new IpdoorMessagesInfo(getReadNumber(), getUnreadNumber());
		return ret;
	}
	
	/**
	 * "NN", "ND" and "NC" are the codes for new, deleted and status-changed messages. A separate
	 * NotificationSender is created for each monitor returned for the bell.
	 */
	public static void notifyNewMessage(int bellId){
		IpdoorDevices monitorList = new IpdoorDevices();
		monitorList.getFromDBMonitorByBell(bellId);
		for(IpdoorDevice device: monitorList.devices){
			NotificationSender notify = new NotificationSender(device.getAddress(),"NN");
			notify.send();
		}
	}
	
	public static void notifyDeleteMessage(int bellId){
		IpdoorDevices monitorList = new IpdoorDevices();
		monitorList.getFromDBMonitorByBell(bellId);
		for(IpdoorDevice device: monitorList.devices){
			NotificationSender notify = new NotificationSender(device.getAddress(),"ND");
			notify.send();
		}
	}
	
	public static void notifyChangeStatusMessage(int bellId){
		IpdoorDevices monitorList = new IpdoorDevices();
		monitorList.getFromDBMonitorByBell(bellId);
		for(IpdoorDevice device: monitorList.devices){
			NotificationSender notify = new NotificationSender(device.getAddress(),"NC");
			notify.send();
		}
	}
}
