/*
 * Keeps an app's cached data in one SQLite database with one table per store: image and attachment
 * blobs, status and notice strings, chat history, queued events, a debug log and persistent
 * type/id items. getImage answers an image request from the device contact photo or the cache when
 * it can. Otherwise it queues a command for a single background thread, which sends one server
 * request at a time and blocks on the linear monitor until a response, an error or timeoutCheck
 * marks that command done. OnCacheItemReceived writes items arriving from the connection layer
 * into the blob stores by store number. init or initRecordStore must open the database before the
 * other methods run, since most of them use db directly. Chat messages can be buffered per
 * conversation with queueMessageHistory and written in one transaction by flushMessageHistory.
 */
package im.zing.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.format.Time;

import im.zing.cApplication;
import im.zing.comms.ConnectionManager;
import im.zing.comms.EventArgs;
import im.zing.comms.ProcessManager;
import im.zing.utils.Theme;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class cCache implements ConnectionManager.ConnectionManagerStoreListener
{
	/**
	 * Open handle set by init or initRecordStore; nearly every method uses it without a null
	 * check, so one of those must have run first.
	 */
	private SQLiteDatabase db; 
	private bcOpenHelper store;
	private cApplication app = null;
	/**
	 * Pending history messages per conversation key, filled by queueMessageHistory and written out
	 * by flushMessageHistory; created on first queue.
	 */
	private HashMap<String, ArrayList<HistoryMessage>> hmHistoryQueues = null;
	/**
	 * FIFO of image requests: getImage adds at the tail and the processor thread removes the head
	 * only after that command is finished, so the head is always the one being handled.
	 */
	private ConcurrentLinkedQueue<CacheImageCommand> imageQueue = null;
	/**
	 * Monitor the processor thread waits on while the queue is empty; getImage notifies it after
	 * each add.
	 */
	private Object lock = null;
	/**
	 * Monitor that guards each command's done flag; the processor thread waits on it while a
	 * request is in flight, and the callbacks and timeoutCheck notify it.
	 */
	private Object linear = null;
	private Thread processor = null;
	/**
	 * Kept so that a processor thread that has ended can be replaced by a new Thread running the
	 * same loop.
	 */
	private Runnable processorRun = null;
	
	public static final char dnsCache = 'd';
	
	/**
	 * Wraps an image handed to CacheImageListener; a Bitmap becomes a BitmapDrawable built with
	 * the application's resources, so it takes their display density.
	 */
	public class CacheImage
	{
		public Drawable drawable = null;
		public CacheImage(Bitmap bitmap)
		{
			drawable = new BitmapDrawable(app.getResources(), bitmap);
		}
		public CacheImage(Drawable drawable)
		{
			this.drawable = drawable;
		}		
	}
	
	/**
	 * Callbacks for getImage: onSuccess with the real image, returnPlaceHolder with the
	 * placeholder before a download starts, and onError with the placeholder when a download fails
	 * or times out. Downloaded results arrive on other threads, not the caller's.
	 */
	public interface CacheImageListener
	{
		void onSuccess(CacheImage image, String guid, String deviceContactID);
		void onError(CacheImage image);
		void returnPlaceHolder(CacheImage image);
	}
	
	/**
	 * One queued image request: which service and method to call, which store and guid to read
	 * back afterwards, which placeholder to use on failure, and when it was queued, for
	 * timeoutCheck.
	 */
	protected class CacheImageCommand
	{
		CacheImageListener listener;
		int serviceID;
		int methodID;
		String storeName;
		String guid;
		String placeHolderResourceID;
		Date startedAt;
		// Timeout of that call
		int timeout = 60000;
		// Set under linear by the first of response, error and timeout; the others then do nothing
		boolean done = false;
		
		/**
		 * Full form; the shorter constructors below fill in a 60000 ms timeout, then the current
		 * time as start, then the profile store.
		 */
		protected CacheImageCommand(CacheImageListener listener, int serviceID, int methodID, String storeName, String guid, String placeHolderResourceID, Date startedAt, int timeout)
		{
			this.listener = listener;
			this.serviceID = serviceID;
			this.methodID = methodID;
			this.storeName = storeName;
			this.guid = guid;
			this.placeHolderResourceID = placeHolderResourceID;
			this.startedAt = startedAt;
			this.timeout = timeout;
		}

		protected CacheImageCommand(CacheImageListener listener, int serviceID, int methodID,
		    String storeName, String guid, String placeHolderResourceID, Date startedAt)
		{
			this(listener, serviceID, methodID, storeName, guid, placeHolderResourceID, startedAt, 60000);
		}

		protected CacheImageCommand(CacheImageListener listener, int serviceID, int methodID, String storeName, String guid, String placeHolderResourceID)
		{
			this(listener, serviceID, methodID, storeName, guid, placeHolderResourceID, new Date());
		}
		
		protected CacheImageCommand(CacheImageListener listener, int serviceID, int methodID, String guid, String placeHolderResourceID)
		{
			this(listener, serviceID, methodID, profileStoreName, guid, placeHolderResourceID);
		}
	}
		
	/**
	 * Delivers an image for guid through delegate, trying in order: the device contact photo when
	 * deviceContactID is given and the deviceContactPicture preference is on, then the cache, then
	 * a placeholder followed by a queued server request. Contact and cache hits call back before
	 * this returns. Example: an uncached guid with a placeholder gets returnPlaceHolder at once,
	 * then onSuccess or onError later when its request ends.
	 */
	public void getImage(final String storeName, final String guid, String deviceContactID, final String placeHolderResourceID, final CacheImageListener delegate, final int serviceID, final int methodID)
	{
		if (deviceContactID != null)
		{
		    if(app.preferences.getBoolean("deviceContactPicture", false))
		    {			
				Bitmap bm = null;
				try
				{
				    // deviceContactID must parse as a long; a non-numeric id throws
				    // NumberFormatException, which is caught below, and the lookup falls through
				    // to the cache.
				    Uri personUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(deviceContactID));
					ContentResolver cr = app.getContentResolver();
					InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, personUri);
					if(input != null)
					{
						bm = BitmapFactory.decodeStream(input);
						input.close();
					}
					// A contact with no photo gives a null stream or a null bitmap and also falls
					// through to the cache.
					if(bm != null)
					{
						if(delegate != null)
						{
							delegate.onSuccess(new CacheImage(bm), guid, deviceContactID);
						}
						return;
					}
				}
				catch(Exception e)
				{
					bm = null;
				}
		    }
		}
	    // A null or empty guid skips the cache lookup, since there is no key to look up.
	    if(guid != null && guid.length() > 0 && isCached(storeName, guid) == true)
		{			
			if(delegate != null)
			{
				delegate.onSuccess(new CacheImage(getImage(storeName, guid, placeHolderResourceID, false)), guid, null);
			}
			return;
		}
		
	    // The placeholder goes out before any download so the caller can show something at once; a
	    // cache hit has already returned above and never gets it.
	    if(placeHolderResourceID != null)
	    {
	    	if(delegate != null)
	    	{
	    		delegate.returnPlaceHolder(new CacheImage(Theme.getDrawableForTheme(app, placeHolderResourceID)));
	    	}
	    }
		
		// Without a guid there is nothing to request, so only the placeholder is given.
		if(guid == null || guid.length() == 0)
			return;
		
		// When the imagedownloads preference is true, profile-store images are not requested: the
		// caller gets onError with the placeholder, or no further callback when there is no
		// placeholder.
		if(app.preferences.getBoolean("imagedownloads", false) && storeName.equals(profileStoreName))
	    {
			if(placeHolderResourceID != null)
		    {
		    	if(delegate != null)
		    	{
		    		delegate.onError(new CacheImage(Theme.getDrawableForTheme(app, placeHolderResourceID)));
		    	}
		    }
			return;
	    }
		
		//Add to queue and let the thread process it..
		if(imageQueue == null)
			imageQueue = new ConcurrentLinkedQueue<CacheImageCommand>();
		
		// Each command records new Date() as its start, so its timeout in timeoutCheck counts from
		// queueing, not from when its request is sent.
		imageQueue.add(new CacheImageCommand(delegate, serviceID, methodID, storeName, guid, placeHolderResourceID));
		
		// Created before the thread starts, as both the thread's idle wait and the notify at the
		// end of this method use it.
		if(lock == null)
			lock = new Object();
		
		// Only one processor thread is kept; later calls reuse it, or replace it once it has
		// ended.
		if(processor == null)
		{
			processor = new Thread(processorRun = new Runnable() 
			{
	            public void run() 
	            {
	                try
		            {
	                	// Created by the thread itself before its first request.
	                	if(linear == null)
	                		linear = new Object();
	                	
		            	while(true)
		            	{
		            		if(imageQueue.isEmpty() == false) //We have calls to process..
		            		{
		            			// Commands are handled strictly one after another from the head of
		            			// the queue.
		            			while(imageQueue.isEmpty() == false)
		            			{
		            				// peek rather than poll: the command stays at the head while
		            				// in flight, which is the command timeoutCheck inspects.
		            				final CacheImageCommand cmd = imageQueue.peek();
		            				//Double check the cache so no double queries get executed
		            				if(isCached(cmd.storeName, cmd.guid))
		            				{
		            					if(cmd.listener != null)
		            						cmd.listener.onSuccess(new CacheImage(getImage(cmd.storeName, cmd.guid, cmd.placeHolderResourceID, false)), cmd.guid, null);
		            					// Removed only after its callback has run.
		            					imageQueue.poll();
		            				}
		            				else
		            				{
		            					HashMap<String, Object> args = new HashMap<String, Object>();
			            				// A guid ending in -T is requested with -T removed, while
			            				// the store is read back later under the full guid; for
			            				// example abc-T is sent as abc.
			            				args.put("guid", cmd.guid.endsWith("-T") ? cmd.guid.replace("-T", "") : cmd.guid);
			            				// The listener below may be called on another thread; both
			            				// callbacks and timeoutCheck take linear, so only the
			            				// first of them acts on the command.
			            				app.process.AddProcess(cmd.serviceID, cmd.methodID, args, new ProcessManager.ProcessListener() //Queue action up!
			            				{

											@Override
											public void OnResponse(ProcessManager.ProcessResponseArgs args) 
											{
												synchronized(linear)
												{
													// Already finished by the other callback or by
													// timeoutCheck; the late answer is dropped so the
													// listener is called once.
													if(cmd.done)
														return;
													cmd.done = true;
													if(cmd.listener != null)
														cmd.listener.onSuccess(new CacheImage(getImage(cmd.storeName, cmd.guid, cmd.placeHolderResourceID, false)), cmd.guid, null);
													// Wakes the processor thread waiting on linear
													// further down.
													linear.notify();
												}
											}

											@Override
											public void OnError(ProcessManager.ProcessErrorArgs args) 
											{
												synchronized(linear)
												{
													if(cmd.done)
														return;
													cmd.done = true;
													if(cmd.listener != null)
														cmd.listener.onError(new CacheImage(getPlaceHolderImage(cmd.placeHolderResourceID)));
													linear.notify();
												}
											}
			            				});
			            				
			            				//Pause execution until exit strategy running
			            				synchronized(linear)
			    						{
			            					// The thread blocks here until OnResponse, OnError or
			            					// timeoutCheck has marked the command done, so only one
			            					// request is in flight at a time.
			            					while(cmd.done == false)
			            						linear.wait();
			    						}
			            				
			            				// Removed only after done is set, so timeoutCheck saw this
			            				// command at the head for the whole wait.
			            				imageQueue.poll();
		            				}
		            			}
		            		}
		            		else
		            		{
		            			// With an empty queue the thread sleeps on lock until getImage
		            			// adds a command and notifies; the queue is checked again under
		            			// lock, so a notify sent after the check above is not lost.
		            			synchronized (lock) 
                        		{
									try 
									{
										if(imageQueue.isEmpty())
											lock.wait();
									} 
									catch (InterruptedException e) {}
		            			}
		            		}
		            	}
		            }
		            catch(Exception e)
		            {
		            }
	            }
	        });
			processor.start();
		}
		else //If we got something older and are doing another call, but doesn't work as it should, restart the processor thread..
		{
			// A Thread object can be started only once, so a finished thread is replaced by a new
			// one that runs the same loop.
			if(processor.isAlive() == false)
			{
				try
				{
					processor = new Thread(processorRun);
					processor.start();
				}
				catch(IllegalStateException e)
				{
					
				}
			}
		}
		try
		{
			// Wakes the thread if it is idle on lock; if it is busy the notify has no effect, and
			// the thread finds the new command when it next checks the queue.
			synchronized (lock) 
            {
            	lock.notify();
            }
		}
		catch(IllegalMonitorStateException e)
		{
			
		}
	}
	
	/**
	 * Meant to be called periodically from outside; it looks only at the head command, the one the
	 * processor thread is waiting on. If that command is past startedAt plus timeout, it is marked
	 * done, its listener gets onError with the placeholder, and the thread is woken to move on.
	 * Example: queued at t=1000 with timeout 60000, it times out on the first call after t=61000.
	 */
	public void timeoutCheck()
	{
		if(imageQueue == null)
			return;
		
		synchronized(linear)
        {
		    final CacheImageCommand cmd = imageQueue.peek();
			// With an empty queue this only wakes any thread waiting on linear.
			if(cmd == null)
			{
				//Let the thread continue..
				if(linear != null)
					linear.notifyAll();
				return;
			}
			
			//Timeout..
			if(cmd.done == false && System.currentTimeMillis() > (cmd.startedAt.getTime() + cmd.timeout))
			{
				// Setting done here makes a later OnResponse or OnError for this command return at
				// once.
				cmd.done = true;
				//Exit strategy for the thread
				if(cmd.listener != null)
					cmd.listener.onError(new CacheImage(getPlaceHolderImage(cmd.placeHolderResourceID)));
				//Extend the timeout of the queued calls
				for(CacheImageCommand queued : imageQueue)
				{
					// Every command still in the queue, the timed-out head included, gets 30 ms
					// more. Example: a command queued at t=2000 with 60000 now expires after
					// t=62030.
					queued.timeout += 30;
				}
				
				//Notify the queue so the next runs..
				if(linear != null)
					linear.notifyAll();
			} 
        }
	}
		
	/**
	 * Database file name given to SQLiteOpenHelper.
	 */
	public static final String strDatabaseName = "bc.db";
		
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the old number on the next open.
	 */
	public static final int iDatabaseVersion = 26;
    
    /**
     * Leaves app null, so initRecordStore and the methods that read preferences, resources or
     * contacts cannot be used; init(Context) opens the database without app.
     */
    public cCache()
    {
    }
    
    public cCache(cApplication app)
    {
    	this.app = app;
    }
    
  	/**
  	 * Opens the database through the application context when there is no open handle yet; calling
  	 * it again while open does nothing. A failed open is swallowed and leaves db as it was,
  	 * possibly null.
  	 */
  	public void initRecordStore()
  	{
  		if(this.db == null || (this.db.isOpen() == false))
  		{
        	this.store = new bcOpenHelper(this.app.getApplicationContext());
  			try
			{
  				this.db = this.store.getWritableDatabase();
			} 
  			catch (SQLiteException e) 
  			{
			}
    	}
  	}
  	
  	/**
  	 * Same as initRecordStore but with a context from the caller, so it works when app is not set.
  	 */
  	public void init(Context context)
  	{
  		if(this.db == null || (this.db.isOpen() == false))
  		{
        	this.store = new bcOpenHelper(context);
  			try
			{
  				this.db = this.store.getWritableDatabase();
			} 
  			catch (SQLiteException e) 
  			{
			}
    	}
  	}

  	/**
  	 * Requires db to be set; after close, initRecordStore or init opens a new handle.
  	 */
  	public void close()
  	{
  		if(this.db.isOpen())
  		{
  			this.db.close();
  		}
  	}
	
	//Profile images
	public static final String profileStoreName = "profileStore";
	//Dashboard ads
	public static final String adStoreName = "adStore";
	//Status cache
	public static final String statusStoreName = "status";
	//Attachments
	public static final String blobStoreName = "blobs";
	// Message History
	public static final String historyStoreName = "history";
	public static final String noticeStoreName = "notice";	
	// Events
	public static final String eventStoreName = "events";
	
	// Debug
	public static final String debugStore = "debug";
	
	// Persistence
	public static final String persistStore = "persistent";
	
  	/**
  	 * Creates and migrates the tables. Profile, ad and blob stores share one layout with binary
  	 * data; status and notice keep text data; ids there are unique, so lookups and updates by id
  	 * hit at most one row.
  	 */
  	public class bcOpenHelper extends SQLiteOpenHelper
    {
  		private final String PROFILES_TABLE_CREATE = 
  	          "CREATE TABLE IF NOT EXISTS " + profileStoreName +  
  	          " (id varchar(255) unique, " +
  	          "lastaccessed timestamp, size integer, data blob)";
  		
  		private final String BLOBS_TABLE_CREATE = 
    	          "CREATE TABLE IF NOT EXISTS " + blobStoreName +  
    	          " (id varchar(255) unique, " +
    	          "lastaccessed timestamp, size integer, data blob)";	
    	
  		private final String ADS_TABLE_CREATE = 
    	          "CREATE TABLE IF NOT EXISTS " + adStoreName +  
    	          " (id varchar(255) unique, " +
    	          "lastaccessed timestamp, size integer, data blob)";
        
        private final String STATUS_TABLE_CREATE = 
    	          "CREATE TABLE IF NOT EXISTS " + statusStoreName +  
    	          " (id varchar(255) unique, " +
    	          "lastaccessed timestamp, size integer, data varchar(255))";
        
        private final String NOTICE_TABLE_CREATE =
            	  "CREATE TABLE IF NOT EXISTS " + noticeStoreName +  
            	  " (id varchar(1024) unique, " +
            	  "lastaccessed timestamp, size integer, data varchar(16))";
        
        /**
         * id is unique, which lets queueEvent replace an older event that has the same id.
         */
        private final String EVENT_TABLE_CREATE = 
      	          "CREATE TABLE IF NOT EXISTS " + eventStoreName +  
      	          " (id varchar(32) unique, " +
      	          "code varchar(4), target varchar(32), timesent timestamp, value varchar(1024))";
        
        /**
         * created, pid, tid and level have defaults, so addLog may leave created unset.
         */
        private final String DEBUG_TABLE_CREATE =
                  "CREATE TABLE IF NOT EXISTS " + debugStore +
                  " (created timestamp default CURRENT_TIMESTAMP, pid integer default 0, tid integer default 0, level integer default 0, " +
                  "class varchar(500), method varchar(200), message varchar(5000))";
        
        private final String HISTORY_TABLE_CREATE = //NOTE: The primary key on this table comes from ROWID
                  "CREATE TABLE IF NOT EXISTS " + historyStoreName + "(" +
                  "recipient integer default 0, " + //ID of the contact we're talking to
                  "recipienttype char default 'u'," +
                  "outbound boolean, " + //If we sent it
                  "timesent timestamp default 0, " + //Unix epoch of when the message was sent 
                  "timeread timestamp default 0, " +  //Unix epoch of when the message was marked read
                  "msgType integer default 0, " + //1 = AttachmentMessage
                  "msgID integer default 0, " + //Message ID from server
                  "chanName varchar(255), chanContact varchar(255), chanContactGUID varchar(255), " +
                  "message varchar(1024))"; //This can have delimited attachment data
        
        /**
         * Keyed on the pair of type and id, so replace in addPersistent overwrites the entry for
         * the same pair.
         */
        private final String PERSISTENT_TABLE_CREATE =
        		  "CREATE TABLE IF NOT EXISTS " + persistStore +
        		  " (type char default 'U' not null, id integer default 0 not null, data varchar(1024), PRIMARY KEY (type, id))";
        
        bcOpenHelper(Context context)
        {
            super(context, strDatabaseName, null, iDatabaseVersion);
        }
        
        /**
         * Runs when the database file is new. IF NOT EXISTS also lets onUpgrade call it after
         * dropping tables.
         */
        @Override
        public void onCreate(SQLiteDatabase db)
        { 
        	db.execSQL(PROFILES_TABLE_CREATE);
        	db.execSQL(ADS_TABLE_CREATE);                               
        	db.execSQL(HISTORY_TABLE_CREATE);
        	db.execSQL(STATUS_TABLE_CREATE);
        	db.execSQL(NOTICE_TABLE_CREATE);
        	db.execSQL(BLOBS_TABLE_CREATE);
        	db.execSQL(EVENT_TABLE_CREATE);
        	db.execSQL(DEBUG_TABLE_CREATE);
        	db.execSQL(PERSISTENT_TABLE_CREATE);
        }
        
        /**
         * Versions 23 to 25 reach 26 by adding only what they lack, keeping their data; any other
         * old version drops the listed tables and recreates them, losing their contents. Example:
         * from 24, debug gains its tid column and the persistent table is created.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {  	
            if(oldVersion == 25)
            {
				db.execSQL(PERSISTENT_TABLE_CREATE);
				return;
            }
            else if(oldVersion == 24)
            {
            	db.execSQL("ALTER TABLE " + debugStore + " ADD COLUMN tid integer default 0");
            	db.execSQL(PERSISTENT_TABLE_CREATE);
            	return;
            }
			else if(oldVersion == 23)
            {
				db.execSQL(DEBUG_TABLE_CREATE);
				db.execSQL(PERSISTENT_TABLE_CREATE);
				return;
            }
            
            db.execSQL("DROP TABLE IF EXISTS " + profileStoreName);
            db.execSQL("DROP TABLE IF EXISTS " + adStoreName);
            db.execSQL("DROP TABLE IF EXISTS " + historyStoreName);
            db.execSQL("DROP TABLE IF EXISTS " + statusStoreName);
            db.execSQL("DROP TABLE IF EXISTS " + noticeStoreName);
            db.execSQL("DROP TABLE IF EXISTS " + blobStoreName);
            db.execSQL("DROP TABLE IF EXISTS " + eventStoreName);
            db.execSQL("DROP TABLE IF EXISTS " + persistStore);
            onCreate(db);
        }
    }

	/**
	 * Derives the size from the byte length, so obj must be a byte[] or null; any other type
	 * throws ClassCastException. Example: a 2048-byte image is stored with size 2048.
	 */
	public boolean addItem(String StoreName, String ID, Object obj)
	{
		return addItem(StoreName, ID, obj, obj != null ? ((byte[]) obj).length : 0);
	}
  	
  	/**
  	 * Stores or refreshes an item and returns whether the write went through. The profile, ad and
  	 * blob stores take byte[] data; every other store takes a String, and a value of the wrong
  	 * type fails its cast.
  	 */
  	public boolean addItem(String StoreName, String ID, Object obj, long size)
  	{  		
  		ContentValues values = new ContentValues();
    	Time timestamp = new Time();
    	timestamp.setToNow();
    	
    	// For an existing id the blob stores get only a new lastaccessed time; their data and size
    	// stay as first stored.
    	if(isCached(StoreName, ID))
    	{
    		try
    		{
    			if(StoreName.equals(profileStoreName) || StoreName.equals(adStoreName) || StoreName.equals(blobStoreName))
    			{
    				values.put("lastaccessed", timestamp.format2445());
    		        db.update(StoreName, values, "id = ?", new String[]{ID});
    			}
    			else
    			{
    				// Text stores update data and size only when obj is given; a null obj just
    				// touches the time.
    				values.put("lastaccessed", timestamp.format2445());
        			if(obj != null)
        			{
        				values.put("data", (String) obj);
        				values.put("size", size);
        			}
        			db.update(StoreName, values, "id = ?", new String[]{ID});
    			}
    		}
    		catch(SQLException ex)
    		{
    			return false;
    		}
    	}
    	else
    	{
        	// Up to two insert attempts. A full disk evicts the oldest rows of this store and
        	// tries again; any other SQL error also uses up an attempt. Example: a full first
        	// attempt, eviction, then success leaves i at 1 and returns true; two failures leave i
        	// at 2 and return false.
        	int i = 0;
        	int iRetries = 2;
        	while(i < iRetries)
        	{
        	   	try
        	   	{
        	   		if(StoreName.equals(profileStoreName) || StoreName.equals(adStoreName) || StoreName.equals(blobStoreName))
        	    	{
    		            values.put("id", ID);
    		            values.put("lastaccessed", timestamp.format2445());
    		            values.put("size", size);
    		            values.put("data", (byte[]) obj);
    		            db.insertOrThrow(StoreName, null, values);
        	    	}
        	    	else
        	    	{
        	    		values.put("id", ID);
    			        values.put("lastaccessed", timestamp.format2445());
    			        if(obj != null)
    			        {
    			        	values.put("size", size);
    			        	values.put("data", (String) obj);
    			        }
        	    		db.insertOrThrow(StoreName, null, values);
        	    	}
        	    	break;
        	   	}
        	   	catch(SQLiteFullException e)
        	   	{
        	   		freeAttachmentCacheSpace(StoreName, size);        	   		
        	   	}
        	   	catch(SQLException ex)
        	   	{
        	   	}
        	   	i++;
        	}
        	if(i >= iRetries)
        		return false;
    	}
		return true;
  	}
  	
  	/**
  	 * True when at least one row was deleted.
  	 */
  	public boolean removeItem(String StoreName, String ID)
  	{
  		return db.delete(StoreName, "id = ?", new String[]{ID}) > 0;
  	}
  	
  	/**
  	 * Returns the id and its lastaccessed time joined by --, or an empty string when the id is
  	 * absent.
  	 */
  	public String getFullItemID(String StoreName, String ID)
	{
    	String strRet = "";
    	Cursor cursor = db.query(StoreName, new String[]{"id", "lastaccessed"}, 
    		"id = ?", new String[]{ID}, null, null, null);
    	if(cursor.moveToFirst())
    	{
			strRet = 
				cursor.getString(0) + "--" + cursor.getString(1);
    	} 
    	cursor.close();	  
    	return strRet;
	}  
  	
  	/**
  	 * Returns byte[] for the blob stores and String for the others, or null when the id is absent
  	 * or the database is closed.
  	 */
  	public Object getItem(String StoreName, String ID)
  	{
  		if(db.isOpen() == false)
  			return null;
  		
  		Object item = null;
    	Cursor cursor = db.query(StoreName, new String[]{"data"}, 
    			"id = ?", new String[]{ID}, null, null, null);
    	if(cursor.moveToFirst())
    	{
			if(StoreName.equals(profileStoreName) || StoreName.equals(adStoreName) || StoreName.equals(blobStoreName))
    		{
				item = cursor.getBlob(0);
    		}
    		else
    		{
    			item = cursor.getString(0);
    		}
			cursor.close(); 
    	}
    	else
    	{
    		cursor.close();
    	}
    	return item;
  	}
    
  	/**
  	 * Looks in the blob store for a row whose size column equals ts and returns its id as a
  	 * number, or 0 if there is none; it matches only rows stored with ts as their size.
  	 */
  	public long getBlobMsgIDforTimestamp(long ts) 
  	{
  		long id = 0;
  		if(db.isOpen() == false)
  			return id;
		Cursor cursor = db.query(blobStoreName, new String[]{"id"}, "size = ?", new String[]{String.valueOf(ts)}, null, null, null);
		if (cursor.moveToFirst()) 
		{
			id = cursor.getLong(0);
		}
		cursor.close();
		return id;
  	}

  	/**
  	 * Decodes the themed drawable resource named ID; Theme maps the name to a resource id.
  	 */
  	private Bitmap getPlaceHolderImage(String ID)
  	{
  		return BitmapFactory.decodeResource(this.app.getResources(), Theme.getIDforResource(app, "drawable", ID));
  	}
	
	/**
	 * Returns the bitmap for ID from the store, or the placeholder when PlaceHolderOverride is
	 * set, ID is empty, the item is missing, its bytes do not decode, or decoding runs out of
	 * memory. The result is null only when the placeholder fails to decode as well.
	 */
	public Bitmap getImage(String StoreName, String ID, String PlaceHolderID, boolean PlaceHolderOverride)
	{
		Bitmap returnImg = null;
		if(PlaceHolderOverride || ID == null || ID.length() == 0)
			returnImg = getPlaceHolderImage(PlaceHolderID);
		else
		{
			// The two-argument form casts getItem's result to byte[], so StoreName must be one of
			// the blob stores.
			byte[] image = getImage(StoreName, ID);
			if(image != null)
			{
    			try
    			{
			    	returnImg = BitmapFactory.decodeByteArray(image, 0, image.length);
    			}
    			catch(OutOfMemoryError e)
    			{		    		
    			}
			}
			if(returnImg == null)
				returnImg = getPlaceHolderImage(PlaceHolderID);
    	}
    	return returnImg;		
	}
    
    public byte[] getImage(String StoreName, String ID)
	{
    	return (byte[]) getItem(StoreName, ID);
	}
    
    /**
     * Builds one line per row in the form id (size: n), in table order.
     */
    public String getRawCacheListPlain(String StoreName)
  	{
    	String strRet = "";
    	Cursor cursor = db.query(StoreName, new String[]{"id", "size"}, 
    		null, null, null, null, null);
    	while(cursor.moveToNext())
    	{
    		strRet += cursor.getString(0) + " (size: " + cursor.getLong(1) + ")" + "\n";
    	}
    	cursor.close();	
    	return strRet;
  	}
  	
  	/**
  	 * Counts rows; an empty store returns 0 because moveToFirst fails.
  	 */
  	public int getCacheCount(String StoreName)
  	{
  		int iCount = 0;
    	Cursor cursor = db.query(StoreName, new String[]{"ROWID"}, 
    		null, null, null, null, null);
    	if(cursor.moveToFirst())
    	{
    		iCount = cursor.getCount();
    		cursor.close();	
    	} 
    	else
    	{
	   		cursor.close();	
    	}
    	return iCount;
  	}
  	
	/**
	 * Any matching row counts; with unique ids at most one exists.
	 */
	public boolean isCached(String StoreName, String ID)
	{
    	boolean bIsCached = false;
    	Cursor cursor = db.query(StoreName, new String[]{"id"}, 
    		"id = ?", new String[]{ID}, null, null, null);
    	if(cursor.moveToFirst())
    	{
    		cursor.close();	
    		bIsCached = true;
    	} 
    	else
    	{
	   		cursor.close();	
    	}
    	return bIsCached;
	}
	
	/**
	 * Ids with the most recent lastaccessed first.
	 */
	public ArrayList<String> getCachedIDs(String StoreName)
	{
		ArrayList<String> ids = new ArrayList<String>();
    	Cursor cursor = db.query(StoreName, new String[]{"id"}, 
    		null, null, null, null, "lastaccessed DESC");
    	if(cursor.moveToFirst())
    	{
			do 
			{
				ids.add(cursor.getString(0));
		    } 
			while (cursor.moveToNext());
    	} 
    	cursor.close();	
    	return ids;
	}
    
	/**
	 * Deletes the oldest rows until their sizes sum to more than neededSpace plus 51200, and
	 * returns whether the delete ran. It walks rows by ascending lastaccessed and deletes every
	 * row at or before the last time it reached. Example: need 10000, target 61200; rows of 30000,
	 * 20000 and 15000 reach 65000 at the third, whose time becomes the cut. If the sizes never
	 * pass the target, the cut is the newest row's time.
	 */
	private boolean freeAttachmentCacheSpace(String StoreName, long neededSpace)
	{		
		boolean success = false;
    	Cursor cursor = db.query(StoreName, new String[]{"lastaccessed", "size"},
    		null, null, null, null, "lastaccessed");
    	
    	neededSpace += 51200;
    	
    	long spaceClearedSoFar = 0;
    	long clearUpTo = 0;
    	while(cursor.moveToNext())
    	{
    		spaceClearedSoFar += cursor.getLong(1);
    		clearUpTo = cursor.getLong(0);
    		if(spaceClearedSoFar > neededSpace)
    		{
    			break;
    		}
    	}
    	cursor.close();
    	try
		{
    		db.delete(StoreName, "lastaccessed <= ?", new String[]{String.valueOf(clearUpTo)});
    		success = true;
    	}		
		catch(SQLException ex)
		{
		}
		return success;
	}
  	
  	/**
  	 * Estimates the store's bytes: blob stores sum each data length plus 50, other stores count
  	 * rows times 142. Example: 10 status rows give 1420. An empty blob store sums to NULL, which
  	 * is read as 0.
  	 */
  	public int getStoreSize(String StoreName)
  	{
  		int size = 0;
  		
  		Cursor cursor;
  		if(StoreName.equals(profileStoreName) || StoreName.equals(adStoreName) || StoreName.equals(blobStoreName))
    	{
  			cursor = db.rawQuery(
			    "SELECT SUM(LENGTH(data) + 50) FROM " + StoreName, null);
    	}
    	else
    	{
    		cursor = db.rawQuery(
    		    "SELECT COUNT(ROWID) * 142 FROM " + StoreName, null);
    	}
  		
		if(cursor.moveToFirst())
    	{
    		size = cursor.getInt(0);
    		cursor.close();	
    	} 
    	else
    	{
	   		cursor.close();	
    	}
  		return size;
  	}
  	
  	/**
  	 * Removes every row of the store; SQL errors are ignored.
  	 */
  	public void clearCache(String StoreName)
  	{
  		try
  		{
  			db.delete(StoreName, null, null);
  		}
  		catch(SQLException ex)
  		{          
  		}
  	}

	/**
	 * Trims one conversation to the chathistorylength preference, default 50, by deleting its
	 * oldest rows. Example: 53 rows and a limit of 50 delete the three lowest ROWIDs. The
	 * preference must hold an integer string, or parseInt throws; with fewer rows than the limit
	 * the loop does not run.
	 */
	public void deleteOldestMessageHistory(long userID, char type) 
	{
		int iHistoryLength = Integer.parseInt(app.preferences.getString("chathistorylength", "50"));
		
		Cursor cursor = db.query(
				historyStoreName, 
				new String[]{"ROWID", "msgType", "message"}, 
				"recipient = ? and recipienttype = ?", 
				new String[]{String.valueOf(userID), String.valueOf(type)}, 
				null, null, "ROWID"); //Sorted by insertion order
		if(cursor.moveToFirst())
    	{
			int iRowCount = cursor.getCount();
			iRowCount = iRowCount - iHistoryLength;
			
			int i = 0;
			while(i < iRowCount)
			{
				//Attachment messages also remove their blob and its thumbnail
				if(cursor.getInt(1) == 1)
				{
					// The first field of an attachment message, split on character 31, is the blob
					// id; its thumbnail is stored under that id with -T appended.
					String[] fields = cursor.getString(2).split(String.valueOf((char) 31));
					db.delete(blobStoreName, "id = ?", new String[]{fields[0]});
					db.delete(blobStoreName, "id = ?", new String[]{fields[0] + "-T"});
				}
				db.delete(
			    	historyStoreName, 
			    	"ROWID = ?", 
			    	new String[]{String.valueOf(cursor.getInt(0))});
				
				// Stops early when the cursor runs out of rows.
				if(cursor.moveToNext() == false)
				{
					break;
				}
				i++;
			}
    	}
		cursor.close();
	}
	
	/**
	 * Matches on conversation, timesent and msgType, so every row sharing those values is deleted.
	 */
	public void deleteMessage(long userID, char type, HistoryMessage hm)
	{
		db.delete(
	    	historyStoreName, 
	    	"recipient = ? and recipienttype = ? and timesent = ? and msgType = ?", 
	    	new String[]{String.valueOf(userID), String.valueOf(type), String.valueOf(hm.timesent), String.valueOf(hm.msgType)});		
	}
	
	/**
	 * Rewrites the text of every row in the conversation with that timesent.
	 */
	public void updateMessage(long userID, char type, HistoryMessage hm)
	{
		ContentValues cv = new ContentValues();
		cv.put("message", hm.message);      
		db.update(historyStoreName, cv, 
		   	"recipient = ? and recipienttype = ? and timesent = ?",
		   	new String[]{String.valueOf(userID), String.valueOf(type), String.valueOf(hm.timesent)});		
	}

	/**
	 * clientID is the client send time: each row whose timesent equals it, in any conversation,
	 * gets the server msgID.
	 */
	public void setMessageServerID(long clientID, long msgID) 
	{
		ContentValues cv = new ContentValues();
		cv.put("msgID", msgID);      
		db.update(historyStoreName, cv, 
		   	"timesent = ?",
		   	new String[]{String.valueOf(clientID)});		
	}
	
	/**
	 * Returns the conversation oldest first by ROWID, or null rather than an empty list when it
	 * has no rows.
	 */
	public ArrayList<HistoryMessage> getMessageHistory(long userID, char type)
	{
		ArrayList<HistoryMessage> hist = null;
		Cursor cursor = db.query(
				historyStoreName, 
				new String[]{"outbound", "timesent", 
					"timeread", "message", "msgType", "chanName", "chanContact", "chanContactGUID", "msgID"}, 
				"recipient = ? and recipienttype = ?", 
				new String[]{String.valueOf(userID), String.valueOf(type)}, 
				null, null, "ROWID"); //Sorted by insertion order
		if(cursor.moveToFirst())
    	{
			hist = new ArrayList<HistoryMessage>();
			do
    		{
				// Columns are read by their index in the projection above: 0 is outbound stored as
				// 1 or 0, 8 is msgID and 4 is msgType.
				hist.add(new HistoryMessage(
					cursor.getInt(0) == 1 ? true : false, 
						cursor.getLong(1), 
						cursor.getLong(2), 
						cursor.getString(3), 
						cursor.getLong(8),
						cursor.getInt(4), 
						cursor.getString(5),
						cursor.getString(6),
						cursor.getString(7)));
    		}
			while (cursor.moveToNext());
    	} 
		cursor.close();	
		
		return hist;
	}
	
	/**
	 * Finds one message by its send time within a conversation; null when none matches.
	 */
	public HistoryMessage getMessageHistory(long userID, char type, long clientID)
	{
		HistoryMessage hm = null;
		Cursor cursor = db.query(
				historyStoreName, 
				new String[]{"outbound", "timesent", 
					"timeread", "message", "msgType", "chanName", "chanContact", "chanContactGUID", "msgID"}, 
				"recipient = ? and recipienttype = ? and timesent = ?", 
				new String[]{String.valueOf(userID), String.valueOf(type), String.valueOf(clientID)}, 
				null, null, null);	
		if(cursor.moveToFirst())
    	{
			hm = new HistoryMessage(
				cursor.getInt(0) == 1 ? true : false, 
					cursor.getLong(1), 
					cursor.getLong(2), 
					cursor.getString(3),
					cursor.getLong(8),
					cursor.getInt(4), 
					cursor.getString(5),
					cursor.getString(6),
					cursor.getString(7));
    	} 
		cursor.close();	
		
		return hm;
	}
	
	/**
	 * Finds a message by server msgID across all conversations; the first match if several exist.
	 */
	public HistoryMessage getMessageHistory(long msgID)
	{
		HistoryMessage hm = null;
		Cursor cursor = db.query(
				historyStoreName, 
				new String[]{"outbound", "timesent", 
					"timeread", "message", "msgType", "chanName", "chanContact", "chanContactGUID", "msgID"}, 
					"msgID = ?", 
				new String[]{String.valueOf(msgID)}, 
				null, null, null);	
		if(cursor.moveToFirst())
    	{
			hm = new HistoryMessage(
				cursor.getInt(0) == 1 ? true : false, 
					cursor.getLong(1), 
					cursor.getLong(2), 
					cursor.getString(3),
					cursor.getLong(8),
					cursor.getInt(4), 
					cursor.getString(5),
					cursor.getString(6),
					cursor.getString(7));
    	} 
		cursor.close();	
		
		return hm;
	}
	
	/**
	 * Returns whether a row matching hm already exists in the conversation, not whether it is the
	 * latest one.
	 */
	public boolean isLastMessageHistoryItem(long userID, char type, HistoryMessage hm)
	{
		Cursor cursor = null;
		// A server msgID above 0 is matched directly. Otherwise the message is matched on
		// direction, send time, text and channel contact, a missing text or contact as empty.
		if(hm.msgID > 0) //Check the server msgID, more unique than anything, this should be the major query
		{
			cursor =  db.query(
					historyStoreName, 
					new String[]{"ROWID"}, 
			    	"recipient = ? and recipienttype = ? and msgID = ?", 
			    	new String[]{String.valueOf(userID), String.valueOf(type), String.valueOf(hm.msgID)}, 
			    	null, null, null);
		}
		else
		{
			cursor = db.query(
					historyStoreName, 
					new String[]{"ROWID"}, 
			    	"recipient = ? and recipienttype = ?" +
			    	" and outbound = ? and timesent = ? and ifnull(message, '') = ? and ifnull(chanContact, '') = ?", 
			    	new String[]{String.valueOf(userID), String.valueOf(type), hm.bSent ? "1" : "0",
			    			String.valueOf(hm.timesent), hm.message != null ? hm.message : "", hm.chanContact != null ? hm.chanContact : ""}, 
			    	null, null, null);
		}
		boolean retVal = false;
		if(cursor.moveToFirst())
    	{
			// After moveToFirst succeeds the count is always above 0, so true means at least one
			// match.
			if(cursor.getCount() > 0)
			{
				retVal = true;
			}
			else
			{
				retVal = false;
			}
    	} 
    	cursor.close();	    	
		return retVal;
	}
	
	/**
	 * True when the conversation has at least one row.
	 */
	public boolean hasMessageHistory(long userID, char type)
	{
		Cursor cursor = db.query(
						historyStoreName, 
						new String[]{"recipient"}, 
				    	"recipient = ? and recipienttype = ?", 
				    	new String[]{String.valueOf(userID), String.valueOf(type)}, 
				    	null, null, null);
		int iCount = 0;
		if(cursor.moveToFirst())
    	{
    		iCount = cursor.getCount();
    	} 
    	cursor.close();	    	
		return iCount > 0;		
	}
	
	//Returns the row ID of the inserted message
	public long addMessageHistory(long userID, char type, HistoryMessage hm, boolean bAllowTooManyRows)
	{
		ContentValues cv = new ContentValues();
		cv.put("recipient", userID);  
		cv.put("recipienttype", String.valueOf(type));
		cv.put("message", hm.message);
		cv.put("timesent", hm.timesent);        
		cv.put("timeread", hm.timeread);        
		// The boolean is stored as 1 or 0, which the readers above compare with 1.
		cv.put("outbound", hm.bSent);      
		cv.put("msgID", hm.msgID);
		cv.put("msgType", hm.msgType);
		cv.put("chanName", hm.chanName);
		cv.put("chanContact", hm.chanContact);
		cv.put("chanContactGUID", hm.chanContactGUID);
		// db.insert returns -1 on failure instead of throwing, and that value is passed back.
		long rowID = db.insert(historyStoreName, null, cv);
		// Trimming after each insert keeps the conversation at the history limit;
		// flushMessageHistory passes true and skips it for its whole batch.
		if(bAllowTooManyRows == false)
		{
			deleteOldestMessageHistory(userID, type);
		}
		return rowID;
	}
	
	/**
	 * Sets timeread to now. For sent messages rowID is matched against the send time, for received
	 * ones against the server msgID.
	 */
	public void markMessageRead(long userID, char type, long rowID, boolean sent)
	{
		ContentValues cv = new ContentValues();
		cv.put("timeread", System.currentTimeMillis());
		
		long count = 0;
		if(sent)
		{
			count = db.update(historyStoreName, cv, 
			        "recipient = ? and recipienttype = ? and timesent = ?", 
			        new String[]{String.valueOf(userID), String.valueOf(type), String.valueOf(rowID)});
		}
		else
		{
			count = db.update(historyStoreName, cv, 
			        "recipient = ? and recipienttype = ? and msgID = ?", 
			        new String[]{String.valueOf(userID), String.valueOf(type), String.valueOf(rowID)});
		}
	}
	
	/**
	 * 0 when no row matches or timeread is NULL; rows inserted with the default 0 also give 0.
	 */
	public long getTimeReadOfMessage(long msgID) 
	{
		long timeread = 0;
		
		Cursor cursor =  db.query(
				historyStoreName, 
				new String[]{"timeread"}, 
		    	"msgID = ?", 
		    	new String[]{String.valueOf(msgID)}, 
		    	null, null, null);
		if(cursor.moveToFirst())
		{
			if(!cursor.isNull(0))
				timeread = cursor.getLong(0);
		}
		cursor.close();
		
		return timeread;		
	}
	
	/**
	 * Returns the ROWID, not the server msgID, of the message sent at ts in the conversation; 0 if
	 * none.
	 */
	public long getMessageIdForTimestamp(long ts, long userID, char type)
	{
		long msgID = 0;		
		Cursor cursor = db.query(
				historyStoreName, 
				new String[]{"ROWID"}, 
		    	"timesent = ? and recipient = ? and recipienttype = ?", 
		    	new String[]{String.valueOf(ts), String.valueOf(userID), String.valueOf(type)}, 
		    	null, null, null);
		if(cursor.moveToFirst())
    	{
			msgID = cursor.getLong(0);
    	} 
    	cursor.close();	
		return msgID;
	}	
    
  	/**
  	 * Writes the queued messages for cID in one transaction. cID is either a plain number, taken
  	 * as type U, or a type letter followed by a number, e.g. g42 gives type g and id 42; anything
  	 * else returns without writing. With nothing queued for cID, one empty HistoryMessage is
  	 * inserted instead.
  	 */
  	public synchronized void flushMessageHistory(String cID, boolean bRemoveQueue)
  	{
  		char type = 'U';
  		int id = 0;
  		if(hmHistoryQueues != null && hmHistoryQueues.containsKey(cID))
  		{
  			try
  			{
  				id = Integer.parseInt(cID);
  	  		}
  	  		catch(NumberFormatException e)
  	  		{
  	  			type = cID.charAt(0);
  	  			try
  	  			{
  	  				id = Integer.parseInt(cID.substring(1));
  	  			}
  	  			catch(NumberFormatException ex)
  	  			{
  	  				return;
  	  			}
  	  		}
  	  		ArrayList<HistoryMessage> alHM = hmHistoryQueues.get(cID);
  	  		
  			try
  			{
   				// One transaction makes the batch all or nothing and avoids a commit per row.
   				db.beginTransaction(); //Start Transaction
   				for(HistoryMessage hm : alHM)
  				{
   					addMessageHistory(id, type, hm, true);
  				}
   				db.setTransactionSuccessful(); //End Transaction
   			}
  			finally
  			{
  				// endTransaction commits only if setTransactionSuccessful was reached; otherwise
  				// it rolls back and the exception still propagates.
  				db.endTransaction(); //Always end
  			}
  			// With bRemoveQueue false the messages stay queued, and a later flush writes them
  			// again.
  			if(bRemoveQueue)
  				hmHistoryQueues.remove(cID);
  		}
  		else
  		{
  			// Here cID is read as a type letter followed by the id.
  			addMessageHistory(Long.parseLong(cID.substring(1)), cID.charAt(0), new HistoryMessage(), true);
  		}
  	}  	
  	
    /**
     * Appends hm to the list for cID, creating the map and the list on first use; synchronized
     * like flushMessageHistory, so the two never touch the map at once.
     */
    public synchronized void queueMessageHistory(String cID, HistoryMessage hm)
  	{
    	if(hmHistoryQueues == null)
    		hmHistoryQueues = new HashMap<String, ArrayList<HistoryMessage>>();
    	ArrayList<HistoryMessage> alHM = null;
    	if(hmHistoryQueues.containsKey(cID))
    	{
    		alHM = hmHistoryQueues.get(cID);
    	}
    	else
    	{
    		alHM = new ArrayList<HistoryMessage>();
    	}
    	alHM.add(hm);
    	hmHistoryQueues.put(cID, alHM);
  	}  
        	
  	/**
  	 * Returns the new row id, or -1 when the write fails.
  	 */
  	public synchronized long queueEvent(String id, String code, String target, long timestamp, String value)  	
  	{
  		ContentValues cv = new ContentValues();
  		cv.put("id", id);  
		cv.put("code", code);
		cv.put("target", target);
		cv.put("timesent", timestamp);        
		cv.put("value", value);   
		// This will auto-replace any existing events with the same id
        return db.replace(eventStoreName, null, cv);
  	}    

  	/**
  	 * Counts the events for target, leaving out the codes AD, US, XS and ZS.
  	 */
  	public int getQueuedEventCount(String target)
  	{
  		int iCount = 0;
    	Cursor cursor = db.query(eventStoreName, new String[]{"ROWID"}, 
    		"code != ? AND code != ? AND code != ? AND code != ? AND target = ?", new String[]{"AD", "US", "XS", "ZS", target}, null, null, null);
    	if(cursor.moveToFirst())
    	{
    		iCount = cursor.getCount();
    	}
    	cursor.close();
    	return iCount;
  	}
  	
  	/**
  	 * Distinct targets that have queued events, or null when there are none.
  	 */
  	public ArrayList<String> getQueuedEventTargets()
  	{
  		ArrayList<String> alTargets = null;
  		Cursor cursor = db.query(eventStoreName, new String[]{"DISTINCT target"}, 
        		null, null, null, null, null);
        if(cursor.moveToFirst())
        {
  			alTargets = new ArrayList<String>();
  			do
  			{
  				alTargets.add(cursor.getString(0));
            } 
  			while(cursor.moveToNext());
  			cursor.close();
        }
        else
        {
	        cursor.close();
	        cursor.close();
        }
        return alTargets;  		
  	}
  	
  	/**
  	 * Events for target in insertion order, or null if none. With delete set, all of target's
  	 * events are removed after reading, so they are handed out once.
  	 */
  	public ArrayList<EventArgs> getQueuedEventsForTarget(String target, boolean delete)  	
	{
        ArrayList<EventArgs> alEvents = null;
        Cursor cursor = db.query(eventStoreName, new String[]{"id", "code", "timesent", "value"}, 
        		"target = ?", new String[]{target}, null, null, "ROWID");
        
        if(cursor.moveToFirst())
        {
        	alEvents = new ArrayList<EventArgs>();
            do
            {
        		EventArgs args = new EventArgs(cursor.getString(0), 
        				cursor.getString(1), target, new Date(cursor.getLong(2)),
        				cursor.getString(3), true);
        		// Store them into list
        		alEvents.add(args);
            } 
            while(cursor.moveToNext());
            cursor.close();
        	if(delete)
        		db.delete(eventStoreName, "target = ?", new String[]{target});
        }
        else
        {
	        cursor.close();
        }
        return alEvents;
	}	
    
  	public void deleteQueuedEventsForTarget(String target)
    {
    	db.delete(eventStoreName, "target = ?", new String[]{target});
    }
  	
    /**
     * A userID of 0 clears every conversation; any other value clears only the one conversation.
     */
    public void clearMessageHistory(long userID, char type)
  	{		
		if(userID == 0)
		{
			db.delete(historyStoreName, null, null);
		}
		else
		{
			db.delete(historyStoreName, 
				"recipient = ? and recipienttype = ?", 
				new String[]{String.valueOf(userID), String.valueOf(type)});
		}
  	}

	/**
	 * Appends a debug row; a ts of 0 or less lets created default to the current time. Whenever
	 * the new row id is a multiple of 50, rows older than the 500 newest are deleted. Example: at
	 * row 1000, position 500 in descending order is ROWID 500, so ROWIDs up to 500 go and 500 rows
	 * remain.
	 */
	public void addLog(long ts, int pid, int tid, int level, String cName, String mName, String msg) 
	{
		ContentValues cv = new ContentValues();
		if(ts > 0)
			cv.put("created", ts);
		cv.put("pid", pid);
		cv.put("tid", tid);
		cv.put("level", level);
		cv.put("class", cName);
		cv.put("method", mName);
		cv.put("message", msg);
		
        long row = db.insert(cCache.debugStore, null, cv);
        
        if(row % 50 == 0) //Every 50 inserts trigger a deletion (over 500)
        {
        	Cursor cursor = db.query(debugStore, new String[]{"ROWID"}, 
	        		null, null, null, null, "ROWID DESC");
        	if(cursor.moveToPosition(500))
        	{
        		long row2del = cursor.getLong(0);
        		db.delete(cCache.debugStore, "ROWID <= ?", new String[]{String.valueOf(row2del)});
        	}
        	cursor.close();
        }
	}
	
	/**
	 * Oldest first, or null when empty; tid is read from column 6, the last in the projection.
	 */
	public ArrayList<DebugLogMessage> getLog() 
	{
		ArrayList<DebugLogMessage> alLogs = null;
		Cursor cursor = db.query(debugStore, new String[]{"created", "level", "pid", "class", "method", "message", "tid"}, 
        		null, null, null, null, "ROWID");
        if(cursor.moveToFirst())
		{
        	alLogs = new ArrayList<DebugLogMessage>();
			do
			{
				alLogs.add(new DebugLogMessage(cursor.getLong(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(6),
						cursor.getString(3),
						cursor.getString(4),
						cursor.getString(5)));
            } 
			while(cursor.moveToNext());
			cursor.close();
        }
        else
        {
	        cursor.close();
	        cursor.close();
        }
        return alLogs;  	
  	}
	
	/**
	 * replace inserts or overwrites the row for the (type, id) pair.
	 */
	public void addPersistent(char type, long id, String data) 
	{
		ContentValues cv = new ContentValues();
		cv.put("type", String.valueOf(type));
		cv.put("id", id);
		cv.put("data", data);
		
        long row = db.replace(persistStore, null, cv);
        if(row == -1)
        {
        }
	}
	
	/**
	 * The one reader here that opens the database itself when db is null; it still returns null
	 * when the database is closed or the item is absent.
	 */
	public String getPersistedItem(char type, long id) 
	{
		if(db == null)
    		initRecordStore();
		String data = null;
		if(db.isOpen())
  		{
			Cursor cursor = db.query(persistStore, new String[]{"data"}, "id = ? AND type = ?", 
					new String[]{String.valueOf(id), String.valueOf(type)}, null, null, null);
			if(cursor.moveToFirst())
			{
				data = cursor.getString(0);	
			}
			cursor.close();	
  		}
		return data;
	}
	
	/**
	 * Reads the first R entry as a semicolon-separated list of contact keys and returns up to five
	 * known contacts in list order. Empty parts and unknown keys are skipped without counting.
	 * Example: a;;b;x with x unknown gives contacts a and b. Returns null when there is no R
	 * entry.
	 */
	public ArrayList<Contact> getRecents() 
	{
		Cursor cursor = db.query(persistStore, new String[]{"data"}, 
				"type = ?", new String[]{String.valueOf('R')}, null, null, null);
		String[] targets = null;
		if(cursor.moveToFirst())
		{
			 targets = cursor.getString(0).split(";");
		}
		cursor.close();
		
		ArrayList<Contact> recents = null;
		if(targets != null && targets.length > 0)
		{
			recents = new ArrayList<Contact>();
			int j = 0;
			for(String target : targets)
			{
				if(target.length() > 0)
				{
					if(j >= 5)
						return recents;
					
					Contact c = app.getContact(target);
					if(c != null)
					{
						recents.add(c);
						j++;
					}
				}
			}
		}
		return recents;		
	}	
	
	/**
	 * Called by the connection layer with a store number: 1 for profile, 2 for ad, 3 for blob;
	 * other numbers are ignored. The database is opened first if needed, and Value must be a
	 * byte[] for addItem.
	 */
	@Override
	public void OnCacheItemReceived(int Store, String Key, Object Value) 
	{
		this.initRecordStore();
  		switch(Store)
  		{
  			case 1:
  				addItem(profileStoreName, Key, Value);
  				break;
  			case 2:
  				addItem(adStoreName, Key, Value);
  				break;
  			case 3:
  				addItem(blobStoreName, Key, Value);
  				break;
  			default:
  				break;
  		}
	}
}
