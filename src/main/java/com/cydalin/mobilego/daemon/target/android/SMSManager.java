/*
 * Reads and writes the device's SMS and MMS stores through the content resolver inherited from
 * TargetAction, turning rows into TSMS and SmsThread objects and back. Queries go through
 * ICutQueryListener implementations: each supplies a cursor in getSingleCursor and turns one row
 * into an object in fill, while the inherited querySingle and querySingleNoParam drive them.
 * ThreadCutQueryListener keeps cursors on canonical addresses, sms rows and contact phone data
 * open across its fill calls, from InitCanonicalAddresses until close. Every filled thread id goes
 * into the shared threadIds list, which SmsCutQueryListener later uses to select messages of
 * threads not yet listed. Writes go either row by row or through ApplyBatch, and sending stores a
 * sent row before handing the text to SmsManager.
 */
package com.cydalin.mobilego.daemon.target.android;

import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.provider.Telephony.Sms;
import android.provider.Telephony.Threads;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;

import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.ITarget.EIState;
import com.cydalin.mobilego.daemon.target.ITarget.PDU;
import com.cydalin.mobilego.daemon.target.ITarget.SmsThread;
import com.cydalin.mobilego.daemon.target.ITarget.TMMSPart;
import com.cydalin.mobilego.daemon.target.ITarget.TSMS;
import com.cydalin.mobilego.daemon.target.ITargetAction.ICutListener;
import com.cydalin.mobilego.daemon.target.ITargetAction.ICutQueryListener;
import com.cydalin.mobilego.daemon.target.ITargetAction.ISMSAction;
import com.cydalin.mobilego.daemon.target.ITargetAction.ISmsSentListener;
import com.cydalin.mobilego.daemon.util.TLog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SMSManager extends TargetAction implements ISMSAction{

	private static final String AUTHORITY = "sms";
	/**
	 * Column order is a contract: fillSms reads these by index 0 to 9, so type is index 1, address
	 * 3 and subject 9. Any change here has to be mirrored there, and sendSms, querySendSms and the
	 * received-message queries all rely on the same projection.
	 */
	private final String[] Sms_PROJECTION = { "_id", "type", "thread_id", "address", "person", "date", "read", "body", "locked", "subject" };
	/**
	 * Columns read from the contacts data table; initSmsContactName opens a cursor with them over
	 * phone rows, sorted by raw_contact_id.
	 */
	private final String[] SmsPhone_PROJECTION = { "raw_contact_id", "display_name", "data1", "data2", "data3" };
	/**
	 * Ids of every thread produced by ThreadCutQueryListener.fill, in fill order. The list is
	 * created lazily and never cleared in this class, so it keeps growing across thread queries on
	 * one instance; SmsCutQueryListener turns it into a not-in selection for thread id "-1".
	 */
	private List<String> threadIds = null;
	
	/**
	 * Base URIs of the mms table and of all mms parts; deleteAll clears both.
	 */
	private Uri mmsUri = Uri.parse("content://mms");
	private Uri mmsPartUri = Uri.parse("content://mms/part");
	
	public SMSManager(Context c) {
		super(c);
	}
	/**
	 * Counts every row visible through the sms table URI, with a null cursor counting as 0. On
	 * devices whose manufacturer matches the fixed name checked below and that run a release newer
	 * than ECLAIR_MR1, the draft URI is queried too and its rows are added, matching the draft
	 * handling in deleteThread and SmsCutQueryListener.
	 */
	@Override
	public int getCount() {
		String[] projection = { "_id", "thread_id" };
		Uri uri = Sms.CONTENT_URI;
		Cursor cur = contentResolver.query(uri, projection, null, null, null);
		int cntSms = 0;
		int cntDraft = 0;
		if (cur != null)
		{
			cntSms = cur.getCount();
			cur.close();
		}
		String manufacturer = android.os.Build.MANUFACTURER;
		int SDK_INT = android.os.Build.VERSION.SDK_INT;
		if(manufacturer.equalsIgnoreCase("HTC") && (SDK_INT>Build.VERSION_CODES.ECLAIR_MR1) ) {
			uri = Sms.Draft.CONTENT_URI;
			cur = contentResolver.query(uri, projection, null, null, null);
			if (cur != null)
			{
				cntDraft = cur.getCount();
				cur.close();
			}
		}
		
		return cntSms+cntDraft;
	}
	
	/**
	 * Number of rows in the mms table; 0 when the provider returns no cursor.
	 */
	@Override
	public int getMMSCount() {
		String[] projection = { "_id", "thread_id" };
		Uri uri = mmsUri;
		int cnt = 0;
		Cursor cur = contentResolver.query(uri, projection, null, null, null);
		if (cur != null)
		{
			cnt = cur.getCount();
			cur.close();
		}
		
		return cnt;
	}
	
	@Override
	public long getMMSSize() {
		// The provider evaluates the SQL sum in the projection, so the cursor has a single row
		// whose first column is the total of m_size over all mms rows.
		String[] projection = { "sum(m_size) as total" };
		Uri uri = mmsUri;
		long cnt = 0;
		Cursor cur = contentResolver.query(uri, projection, null, null, null);
		if (cur != null)
		{
			cur.moveToFirst();
			cnt = cur.getLong(0);
		}
		return cnt;
	}
	
	@Override
	public void queryThread(ICutListener cutListener)
	{
		// The resolver is re-read from the context before each query, as in the other query entry
		// points.
		contentResolver = context.getContentResolver();

		ThreadCutQueryListener queryListener = new ThreadCutQueryListener();
		// With canonical addresses available, threads come from the threads table through
		// ThreadCutQueryListener, which fills addresses, dates, read flags and unread counts;
		// close then releases the cursors it opened. Otherwise the fallback below reads only id,
		// count and snippet from the conversations view, leaving addresses unset.
		if (queryListener.InitCanonicalAddresses())//if the canonical addresses are found, use them
		{
			querySingle(cutListener, queryListener, new SmsThread[0]);
			queryListener.close();
			return;
		}
		
		// Fallback listener: it reads columns by index, so the projection order of _id, msg_count
		// and snippet must stay as written.
		querySingle(cutListener, new ICutQueryListener<SmsThread>(){
			@Override
			public Cursor getSingleCursor()
			{
				String[] projection = { "_id", "msg_count", "snippet" };
				Uri uri = Sms.Conversations.CONTENT_URI;
				Cursor cur = contentResolver.query(uri, projection, null, null, "date DESC");
				return cur;
			}
			@Override
			public SmsThread fill(Cursor cursor) 
			{
				SmsThread smsThread = new SmsThread();
				smsThread.id = cursor.getString(0);
				smsThread.message_count = cursor.getString(1);
				smsThread.snippet = cursor.getString(2);
				return smsThread;
			}

		}, new SmsThread[0]);
	}
	
	/**
	 * @param lspnum Sample:
	 * 		lspnum = phone0 + ; + phone1 + ; + phone2 + ......
	 */
	@Override
	public String addThread(String lspnum) {
		// Splits on ';', drops empty pieces and, through the set, duplicates. Example:
		// "123;;456;123" yields the recipients 123 and 456. Threads.getOrCreateThreadId returns
		// the id of the thread with exactly that recipient set, creating it when none exists.
		String[] lspphones = lspnum.split(";");
		String threadId = "0";
		Set<String> recipients = new HashSet<String>();
		for (String phoneNum : lspphones) {
			if (TextUtils.isEmpty(phoneNum))// don't add empty.
				continue;
			recipients.add(phoneNum);
		}
		
		try {
			threadId = String.valueOf(Threads.getOrCreateThreadId(this.context, recipients));
		}
		catch(Exception Exc) {
			// When the lookup throws, each recipient is first inserted into the canonical address
			// table and the lookup is retried once; an exception from the retry reaches the
			// caller.
			Uri newUri = Uri.parse("content://mms-sms/canonical-addresses");
			String[] columns = { "_id", "address" };
			
			for (String phoneNum : recipients) {
				ContentValues values = new ContentValues();
				values.put(columns[1], phoneNum);
				Uri retUri = contentResolver.insert(newUri, values);
				String retUri_str = retUri.toString();
				Log.d("addThread", "address id: " + retUri_str);
			}
			
			// retry after inserting the addresses manually
			threadId = String.valueOf(Threads.getOrCreateThreadId(this.context, recipients));
		}
		
		Log.d("bin", "str=" + lspnum + " threadid=" + threadId);
		return threadId;
	}

	@Override
	public SmsThread querySingleThread(SmsThread thread)
	{
		contentResolver = context.getContentResolver();
		// The simple=true query parameter makes the threads URI return rows with the columns
		// listed below, including recipient_ids, which fill needs to resolve addresses.
		Uri uri = Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple","true").build();
		// Projection order must match ThreadCutQueryListener.fill: index 0 id, 2 snippet, 3 date,
		// 4 recipient_ids, 5 read and 6 snippet_cs. Index 1 is not read there, because fill
		// recounts messages from the sms table.
		String[] projection = { "_id", "message_count", "snippet", "date", "recipient_ids", "read", "snippet_cs" };
		// Returns null for a missing id, a null cursor or an id with no thread row, closing the
		// cursor in the last case.
		if (thread.id == null)
			return null;
		Cursor cur = contentResolver.query(uri, projection, "_id = ?", new String[] { thread.id }, null);
		if (null == cur)
			return null;
		if (cur.getCount() == 0) {
			cur.close();
			return null;
		}
		
		cur.moveToFirst();
		// A fresh listener is built for this one row. The result of InitCanonicalAddresses is
		// ignored, so without canonical addresses the lookup finds nothing and the address stays
		// unset. fill also appends the id to threadIds.
		ThreadCutQueryListener queryListener = new ThreadCutQueryListener();
		queryListener.InitCanonicalAddresses();
		
		try {
			return queryListener.fill(cur);
		} finally {
			// The listener's cursors and the thread cursor are closed whether fill returns or
			// throws.
			queryListener.close();
			cur.close();
		}
	}
	
	public static void CheckPermission(Context context, String permission){
		// Only logs whether the permission is granted; nothing is requested and nothing is
		// returned.
		int result = ContextCompat.checkSelfPermission(context, permission);
		if(result == PackageManager.PERMISSION_GRANTED){
			Log.d("TTTTT","has permission!"+permission);			
		}else{			
			Log.d("TTTTT","no  permission!"+permission);
			
		}
	}
	@Override
	public SmsThread[]  queryThreadNoParam()
	{		
		// Same choice as queryThread between the threads table and the conversations fallback, but
		// results come back as an array through querySingleNoParam instead of through a cut
		// listener.
		contentResolver = context.getContentResolver();
		ThreadCutQueryListener queryListener = new ThreadCutQueryListener();
		SmsThread[] ret;		
		if (queryListener.InitCanonicalAddresses())//if the canonical addresses are found, use them
		{
			ret = querySingleNoParam(queryListener, new SmsThread[0]);
			queryListener.close();
			return ret;
		}

		ret =  querySingleNoParam(new ICutQueryListener<SmsThread>() {
			@Override
			public Cursor getSingleCursor() {
				String[] projection = { "_id", "msg_count", "snippet" };
				Uri uri = Sms.Conversations.CONTENT_URI;
				Cursor cur = contentResolver.query(uri, projection, null, null, "date DESC");
				return cur;
			}
			@Override
			public SmsThread fill(Cursor cursor) {
				SmsThread smsThread = new SmsThread();
				smsThread.id = cursor.getString(0);
				smsThread.message_count = cursor.getString(1);
				smsThread.snippet = cursor.getString(2);
				return smsThread;
			}
		}, new SmsThread[0]);		
		
		return ret;
	}
	
	private TSMS fillSms(Cursor cursor) {
		// Reads one row laid out by Sms_PROJECTION. A row with null type yields null, which
		// callers such as sendSms and querySendSms pass on as their result.
		TSMS sms = new TSMS();
		sms.setId(cursor.getLong(0));
		sms.type = cursor.getString(1);
		if (sms.type==null)
			return null;
		
		sms.threadId = cursor.getString(2);
		sms.address = cursor.getString(3);
		// When the row has no address, the thread's address is looked up through
		// querySingleThread, which opens several cursors per row and also adds the thread id to
		// threadIds; the address stays null when the thread is not found.
		if (sms.address==null){
			// take the address from the thread
			SmsThread thread = new SmsThread();
			thread.id = sms.threadId;
			SmsThread smsthread = querySingleThread(thread);
			if (smsthread != null)
				sms.address = smsthread.address;
		}
		sms.person_id = cursor.getString(4);
		sms.date = cursor.getString(5);
		sms.read = cursor.getString(6);
		sms.body = cursor.getString(7);
		sms.locked = cursor.getString(8);
		sms.subject = cursor.getString(9);		
		return sms;
	}

	@Override
	public void querySms_Thread(ICutListener cutListener, SmsThread cutparam) {
		TLog.d("querySms_Thread");
		contentResolver = context.getContentResolver();
		// Only thread is set, so SmsCutQueryListener selects by thread id and never by type.
		SmsCutQueryListener queryListener = new SmsCutQueryListener();
		queryListener.thread = cutparam;
		querySingle(cutListener, queryListener, new TSMS[0]);
	}
	
	@Override
	public TSMS[] querySms_ThreadNoParam(SmsThread cutparam) {
		TLog.d("querySms_ThreadNoParam");
		contentResolver = context.getContentResolver();
		SmsCutQueryListener queryListener = new SmsCutQueryListener();
		queryListener.thread = cutparam;
		return querySingleNoParam(queryListener, new TSMS[0]);
	}
	
	@Override
	public void querySms_Type(ICutListener cutListener, int cutparam) {
		TLog.d("querySms_Type");
		contentResolver = context.getContentResolver();
		// Only message_type is set; SmsCutQueryListener returns a cursor just for the draft type,
		// so any other value gives no cursor.
		SmsCutQueryListener queryListener = new SmsCutQueryListener();
		queryListener.message_type = cutparam;
		querySingle(cutListener, queryListener, new TSMS[0]);
	}
	@Override
	public TSMS[] querySms_TypeNoParam(int cutparam) {
		TLog.d("querySms_TypeNoParam");
		contentResolver = context.getContentResolver();
		SmsCutQueryListener queryListener = new SmsCutQueryListener();
		queryListener.message_type = cutparam;
		return querySingleNoParam(queryListener, new TSMS[0]);
	}

	private void updateTo(TSMS sms, ContentValues values) {
		// Every other type, null included, is handed to updateColumn unchanged. Example: type "0"
		// becomes "1", "2" stays "2". The remaining columns are copied field by field, so this one
		// mapping serves insert, update, GetInsertContext and ApplyBatch.
		if((sms.type != null) && sms.type.equals("0") ){
			// type 0 is stored as inbox
			updateColumn(values, "type", "1");
		}else{
			updateColumn(values, "type", sms.type);
		}
		
		updateColumn(values, "read", sms.read);
		updateColumn(values, "address", sms.address);
		updateColumn(values, "body", sms.body);
		updateColumn(values, "thread_id", sms.threadId);
		updateColumn(values, "person", sms.person_id);
		updateColumn(values, "date", sms.date);
		updateColumn(values, "locked", sms.locked);
		updateColumn(values, "subject", sms.subject);
	}
	
	@Override
	public int insert(TSMS sms)
	{
		ContentValues values = new ContentValues();
		int ret = 0;
				
		TLog.d("bin,number=" + sms.address + "  threadid=" + sms.threadId);
		// An empty or null address is replaced by "0000" on the caller's object before either path
		// runs.
		if (sms.address==null || sms.address.length()==0)
			sms.address = "0000";
		
		// A non-empty part list decides the table: such messages go to the mms table through
		// insertMMS, the rest to the sms table.
		if (sms.lspart!=null && sms.lspart.size()>0) {
			// Save mms.
			ret = insertMMS(sms);
		}
		else{
			// Save sms.
			updateTo(sms, values);
			Uri uri=null;
			try {
				// With no values the insert is skipped and 0 is returned.
				if ( values.size() > 0) {
					uri = contentResolver.insert(Sms.CONTENT_URI, values);
					if (uri!=null){
						long id = ContentUris.parseId(uri);
						sms.setId(id);
						sms.state = EIState.insert;
						ret = 1;
						TLog.d("bin,id=" + id);
						if (id==0)
							ret = 0;//failure: uri is not null but id is 0.
						return ret;
					}
					
				}
			}
				catch(Exception e){
				e.printStackTrace();
				TLog.v("SMSManager:s, exception:" + e.toString());
			}
			// Reached only when the insert did not return early: a non-null uri here means the row
			// was written but a later step threw, which still counts as 1.
			if (uri!=null)
				ret = 1;
		}
		
		return ret;
	}
	
	// Inserts the mms row, then its addresses and parts.
	public int insertMMS(TSMS sms)
	{
		// Order matters: the mms row is inserted first because its id is the msg_id of the two
		// address rows and part of each part's path. sms.pdu is read outside the try, so it must
		// be non-null or the exception reaches the caller.
		TLog.d("insertMMS");
		ContentValues values = new ContentValues();
		int ret = 0;
				
		if (sms.address==null || sms.address.length()==0)
			sms.address = "0000";

		updateColumn(values, "thread_id", sms.threadId);		
		updateColumn(values, "date", sms.date);
		updateColumn(values, "read", sms.read);
		updateColumn(values, "locked", sms.locked);
		// The mms table keeps the folder in msg_box, so sms.type is stored there rather than in a
		// type column.
		updateColumn(values, "msg_box", sms.type);
		
		updateColumn(values, "ct_t", sms.pdu.ct_t);
		updateColumn(values, "exp", sms.pdu.exp);
		updateColumn(values, "m_cls", sms.pdu.m_cls);
		updateColumn(values, "m_type", sms.pdu.m_type);
		updateColumn(values, "v", sms.pdu.v);

		updateColumn(values, "m_size", sms.pdu.m_size);
		updateColumn(values, "pri", sms.pdu.pri);
		updateColumn(values, "rr", sms.pdu.rr);
		updateColumn(values, "d_rpt", sms.pdu.d_rpt);
		updateColumn(values, "seen", sms.pdu.seen);

		updateColumn(values, "sub", sms.pdu.sub);
		updateColumn(values, "sub_cs", sms.pdu.sub_cs);

		Uri uri=null;
		try {
			if ( values.size() > 0) {
				uri = contentResolver.insert(mmsUri, values);
				if (uri==null)
					return 0;
				long id = ContentUris.parseId(uri);
				sms.setId(id);
				sms.state = EIState.insert;
				// Both address rows and all parts are written before the id check below, and
				// failures inside those helpers are only logged, so a return of 1 does not show
				// that every part was stored.
				insertMMSAddr(String.valueOf(id), sms.address);
				insertMMSAddr1(String.valueOf(id), sms.address);
				for (TMMSPart part : sms.lspart)
					insertMMSPart(part, String.valueOf(id));
				ret = 1;					
				if (id==0)
					ret = 0;//failure: uri is not null but id is 0.
				return ret;
			}
			else{
				TLog.e("size == 0");
			}
		}
		catch(Exception e){
			e.printStackTrace();
			TLog.e("SMSManager:insert, exception:" + e.toString());
		}
		if (uri!=null)
			ret = 1;
		
		return ret;
	}
	
	// need to insert 2 addr for each mms.
	public void insertMMSAddr(String msg_id, String address)
	{
		ContentValues values = new ContentValues();
		updateColumn(values, "msg_id", msg_id);
		updateColumn(values, "address", address);
		updateColumn(values, "type", "151");// 137->FROM, 151->TO	
		try {
			Uri uri=null;
			if ( values.size() > 0) {
				uri = contentResolver.insert(Uri.parse("content://mms/" + msg_id + "/addr"), values);
				long id1 = -1;
				if (uri!=null)
					id1 = ContentUris.parseId(uri);
				
				TLog.d("insertMMSAddr id:" + msg_id + " id1:" + id1);
			}
		}
		catch(Exception e){
			e.printStackTrace();
			TLog.v("SMSManager:insert, exception:" + e.toString());
		}
	}
	
	public void insertMMSAddr1(String msg_id, String address)
	{
		// Adds the second address row with the fixed insert-address-token address; getMmsNumber
		// skips this row when reading an address back.
		ContentValues values = new ContentValues();
		updateColumn(values, "msg_id", msg_id);
		updateColumn(values, "type", "137");//137->FROM, 151->TO		
		updateColumn(values, "address", "insert-address-token");
		try {
			Uri uri=null;
			if ( values.size() > 0) {
				uri = contentResolver.insert(Uri.parse("content://mms/" + msg_id + "/addr"), values);
				long id1 = -1;
				if (uri!=null)
					id1 = ContentUris.parseId(uri);
				
				TLog.d("insertMMSAddr1 id:" + msg_id + " id1:" + id1);
			}
		}
		catch(Exception e){
			e.printStackTrace();
			TLog.v("SMSManager:insert, exception:" + e.toString());
		}
	}

	public TMMSPart insertMMSPart(TMMSPart part, String mid)
	{
		// Copies the part's columns, inserts them under the message's part path and then, if the
		// part carries data, writes its _data column through updateMMSPart using the new row id.
		ContentValues values = new ContentValues();
		updateColumn(values, "mid", part.ct);//there is no mid field in TMMSPart, ct is used instead.
		updateColumn(values, "ct", part.ct);
		updateColumn(values, "name", part.name);
		updateColumn(values, "text", part.text);
		updateColumn(values, "cid", part.cid);
		updateColumn(values, "fn", part.fn);
		updateColumn(values, "cl", part.cl);
		updateColumn(values, "chset", part.chset);
		try {
			Uri uri=null;
			if ( values.size() > 0) {
				uri = contentResolver.insert(Uri.parse("content://mms/" + mid + "/part"), values);
				if (uri!=null){
					// The new row id is stored on the caller's part object, which is also the
					// return value; on failure the id is left as it was.
					long id1 = ContentUris.parseId(uri);
					// then update the file path of the part.
					part.id = String.valueOf(id1);
					if(part.data!=null)
						updateMMSPart(part);
					TLog.d("insertMMSAddr1 id:" + id1 + " mid1:" + mid);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
			TLog.v("SMSManager:insert, exception:" + e.toString());
		}
		return part;
	}
	
	public void updateMMSPart(TMMSPart part)
	{
		// Needs both an id and data. part.id is parsed outside the try, so a non-numeric id throws
		// to the caller, while provider errors are logged and swallowed.
		if(part.id != null && part.data != null){
			
			long id = Long.parseLong( part.id);
			ContentValues values = new ContentValues();
			updateColumn(values, "_data", part.data);// _data is the file path of the part.
			if (values.size() > 0) {
				try {
					contentResolver.update(ContentUris.withAppendedId(Uri.parse("content://mms//part"), id), values, null, null);
					TLog.d("updateMMSPart id:" + id);
				} catch (Exception e) {
					e.printStackTrace();					
					TLog.e("E:"+e.toString());
				}
			}
		}
	}
	
	@Override
	public int update(TSMS sms) 
	{
		// Without an id nothing is written and 0 is returned.
		String id = sms.getId();		
		if (id==null)
			return 0;

		long _id = sms.getId_long();
		Uri uri = ContentUris.withAppendedId(Sms.CONTENT_URI, _id);
		int count = 0;
		ContentValues values = new ContentValues();
		
		updateTo(sms, values);

		// Returns the provider's count of changed rows; with no values it stays 0. An id of 0 also
		// yields 0, because the appended uri parses back to 0.
		if (values.size() > 0) {
			count = contentResolver.update(uri, values, null, null);
			if (uri!=null && ContentUris.parseId(uri)==0)
				count = 0;
		}

		return count;
	}
	
	@Override
	public int delete(TSMS sms) {
		String id = sms.getId();		
		if (id==null)
			return 0;
		
		long _id = sms.getId_long();
		
		// sms and mms ids are independent: as in insert, a message with parts is deleted from the
		// mms table and any other from the sms table.
		if (sms.lspart!=null && sms.lspart.size()>0) {
			Uri uri_mms = ContentUris.withAppendedId(Uri.parse("content://mms"), _id);
			return contentResolver.delete(uri_mms, null, null);
		}
		
		Uri uri = ContentUris.withAppendedId(Sms.CONTENT_URI, _id);
		int count = contentResolver.delete(uri, null, null);
		
		return count;
	}

	
	@Override
	public int deleteAll() {
		// When both tables are empty 1 is returned, so a result of 1 can mean either nothing to
		// delete or a single row deleted.
		if ( getCount()+ getMMSCount()== 0)
			return 1;
		int cnt1 = contentResolver.delete(Sms.CONTENT_URI, null, null);
		int cnt2 = contentResolver.delete(mmsUri, null, null);
		// Parts are deleted after the messages and their count is not added to the result.
		contentResolver.delete(mmsPartUri, null, null);
		return cnt1+cnt2;
	}
	
	@Override
	public int deleteThread(SmsThread sthread) 
	{
		int count = 0;
		Uri uri = Sms.CONTENT_URI;
		// A null thread or id deletes nothing and returns 0.
		if (sthread==null || sthread.id==null)
			return count;
		
		// delete all the data related
		if(!sthread.id.equals("0")){
			// delLock is parsed as an integer, so a non-numeric value throws. Example: delLock "1"
			// deletes locked rows too; null or "0" adds locked<>1 so those rows remain.
			String whereClause = "thread_id=?";
			// locked messages are kept unless delLock is set.
			if (sthread.delLock==null || Integer.parseInt(sthread.delLock)==0)
				whereClause += " AND locked<>1";
			count = contentResolver.delete(uri, whereClause, new String[] { sthread.id });
		}
		else{
			// Thread id "0" stands for messages without a thread: rows whose thread_id is null or,
			// on the matching manufacturer's devices newer than ECLAIR_MR1, every row of the draft
			// URI.
			String whereClause = "thread_id is null";
			String manufacturer = android.os.Build.MANUFACTURER;
			int SDK_INT = android.os.Build.VERSION.SDK_INT;
			if(manufacturer.equalsIgnoreCase("HTC") && (SDK_INT>Build.VERSION_CODES.ECLAIR_MR1) ) {
				// use the uri which can get the draft for HTC phone.
				uri = Sms.Draft.CONTENT_URI;
				whereClause = null;
			}
			count = contentResolver.delete(uri, whereClause, null);
		}
		

		if (uri!=null && ContentUris.parseId(uri)==0)
			count = 0;
		return count;
	}
	

	@Override
	public int deletes(TSMS[] lsSMS) {
		return 0;
	}

	@Override
	public String getErrorMsg(int errcode) {
		// Only code 0 has a message; any other code returns null.
		String err = null;
		switch(errcode)
		{
		case 0:
			err = "4.4 system,not set mobilego for default sms app";			
            break;
		}
		
		return err;
	}
	@Override
	public int updateReadState(TSMS sms) {
		// Needs an id and a read value; read is written as an integer, so a non-numeric string
		// throws NumberFormatException. Returns the provider's count of changed rows.
		String id = sms.getId();		
		if (id==null)
			return 0;
		if(sms.read==null)
		    return 0;
		int count = 0;
		long _id = sms.getId_long();
		Uri uri = ContentUris.withAppendedId(Sms.CONTENT_URI, _id);

		ContentValues values = new ContentValues();		
		values.put("read", Integer.parseInt(sms.read));
		count = contentResolver.update(uri, values, null, null);
		if (count>0)
			sms.read = String.valueOf(1); //1 is that the sms has been read,0 is unread.
		if (uri!=null && ContentUris.parseId(uri)==0)
			count = 0;

		return count;
	}
	
	/**
	 * Supplies the sms cursor for message queries. The rows it selects depend on its two fields,
	 * with message_type taking precedence when both are set; fill delegates to fillSms, so rows
	 * follow Sms_PROJECTION.
	 */
	private class SmsCutQueryListener implements ICutQueryListener<TSMS>
	{
		private Integer message_type;
		private SmsThread thread;
				
		@Override
		public Cursor getSingleCursor()
		{
			Uri uri = Sms.CONTENT_URI;
			String selection = null;
			String[] selectionArgs = null;

			// Type queries: only MESSAGE_TYPE_DRAFT maps to a URI, the draft table with no
			// selection.
			if (message_type != null){
				if(message_type.intValue()==Sms.MESSAGE_TYPE_DRAFT){	
					uri = Sms.Draft.CONTENT_URI;
				} else {
					return null; // only drafts can be queried by type.
				}
				
			} else if(thread != null && thread.id != null && thread.id.equals("0")) {
				// Thread id "0" means messages without a thread, with the same manufacturer switch
				// to the draft URI as in deleteThread.
				selection = "thread_id is null";
				String manufacturer = android.os.Build.MANUFACTURER;
				int SDK_INT = android.os.Build.VERSION.SDK_INT;
				if(manufacturer.equalsIgnoreCase("HTC") && (SDK_INT>Build.VERSION_CODES.ECLAIR_MR1) ) {
					// use the uri which can get the draft for HTC phone.
					uri = Sms.Draft.CONTENT_URI;
					selection = null;
				}
			}
			else if(thread != null && thread.id != null && thread.id.equals("-1")){
				// messages outside of the threads already listed
				if(threadIds!=null){
					// Builds a comma list of the ids gathered by earlier thread fills. Example:
					// threadIds [3, 7] gives "3,7,", trimmed to "3,7", so the selection is
					// thread_id not in (3,7). With threadIds still null, thread_id=-1 is used
					// instead.
					String threads = "";
					for (String id : threadIds) {
						threads += id + ",";
					}
					threads = threads.substring(0, threads.length()-1);
					selection = "thread_id not in (" +threads + ")";
				} else{
					selection = "thread_id=-1";
				}
				
			}
			else if (thread != null && thread.id != null){
				// Any other thread id is bound as a selection argument. With neither field set,
				// selection stays null and every sms row is returned.
				selection = "thread_id=?";
				selectionArgs = new String[] { thread.id };
			}

			// Messages come back oldest first.
			Cursor cur = contentResolver.query(uri, Sms_PROJECTION, selection, selectionArgs, "date ASC");
			return cur;
		}
		
		@Override
		public TSMS fill(Cursor cursor) {
			return fillSms(cursor);
		}
	}
	
	/**
	 * Supplies thread rows from the threads table and resolves each thread's recipient ids into
	 * addresses. Its cursors are opened by InitCanonicalAddresses and stay open across every fill
	 * call until close; address lookups rescan them from the first row each time.
	 */
	private class ThreadCutQueryListener implements ICutQueryListener<SmsThread>
	{
		private Cursor addrCursor;
		
		private Cursor smsCursor;
		private Cursor dataNameCursor;

		/**
		 * Return codes of fillAddressOneContact: State_Valid when the address came from an sms
		 * row, State_Invalid when the canonical table was consulted; fill checks for State_NotSms.
		 * recipient_ids separates ids with the single space held in regular, so "3 8" splits into
		 * two ids.
		 */
		private final int State_Valid = 1;
		private final int State_Invalid = 0;
		private final int State_NotSms = -2;
		// separator of the recipient ids of a thread
		private final String regular = String.valueOf(' ');

		private boolean InitCanonicalAddresses() {
			// The table is read sorted by _id. A failed query is swallowed and leaves addrCursor
			// null, which makes findCanonicalAddress return null.
			Uri uri = Uri.parse("content://mms-sms/canonical-addresses");
			String[] projection = { "_id", "address" };
			try {
				addrCursor = contentResolver
						.query(uri, projection, null, null, "_id");
			} catch (Exception e) {
			}

			boolean ret = (addrCursor != null);
			// On Asus A10 the addresses are filled from the sms table instead.
			if (Build.MODEL.equals("Asus A10"))
				ret = true;
			// On success the sms and contact cursors are opened too; the result of
			// initSmsContactName is not checked, so a failure there leaves only the canonical
			// cursor in use.
			if (ret) {
				initSmsContactName();
			}
			return ret;
		}

		/**
		 * @param canonicalAddressIds a single canonical address id
		 * @return the address stored for that id, or null
		 */
		private String findCanonicalAddress(String canonicalAddressIds) {
			// Linear scan from the first row comparing each _id with the id as a long. Example:
			// "8" returns the address of the row whose _id is 8; an id with no row gives null, and
			// a non-numeric id throws NumberFormatException, which is caught and also gives null.
			String targetAddress = null;
			try {
				if (addrCursor == null)
					return null;
				if (!addrCursor.moveToFirst())
					return null;

				long canonical_address_id = Long.valueOf(canonicalAddressIds);
				do {
					long data = addrCursor.getLong(0);
					if (data == canonical_address_id) {
						targetAddress = addrCursor.getString(1);
						break;
					}
				} while (addrCursor.moveToNext());
			} catch (NumberFormatException e) {
			}
			return targetAddress;
		}

		private boolean initSmsContactName() {
			boolean ret = true;
			// Each cursor is opened only while its field is null, so repeated calls reuse open
			// cursors and calls after close reopen them.
			if (smsCursor == null) {
				String[] projection = { "type", "thread_id", "address",
						"person", "read" };
				try {
					// Newest first, so fillSinglePersonId picks the most recent message of a
					// thread that has an address.
					smsCursor = contentResolver.query(Sms.CONTENT_URI,
							projection, null, null, "date DESC");

				} catch (Exception e) {
					e.printStackTrace();
				}

				ret = (smsCursor != null) || ret;
			}
			if (dataNameCursor == null) {
				try {
					// Only phone rows of the contacts data table, ordered by raw_contact_id.
					dataNameCursor = contentResolver.query(ContactsContract.Data.CONTENT_URI,
							SmsPhone_PROJECTION, "mimetype='vnd.android.cursor.item/phone_v2'", null, "raw_contact_id");
				} catch (Exception e) {
					e.printStackTrace();
				}
				ret = (dataNameCursor != null) || ret;
			}
			// ret starts true, so the result is true only when both cursors are open.
			return ret && (smsCursor != null) && (dataNameCursor != null);
		}


		private int fillAddressOneContact(SmsThread thread, String canonicalAddressIds) {
			// On the device model checked here the sms cursor is tried first; on every other model
			// c is set to State_Invalid and the canonical table is used. Example: State_Valid from
			// fillSinglePersonId gives State_Valid with the address already set; State_Invalid
			// leads to the canonical lookup, and the result stays State_Invalid even when an
			// address is found.
			boolean isAsusA10 = Build.MODEL.equals("Asus A10");
			int bNotSMS = this.State_Invalid;
			int c = this.State_NotSms;
			String targetphone_number = null;

			if (isAsusA10){
				c = fillSinglePersonId(thread);
			}
			else{
				c = this.State_Invalid;
			}

			if (c == this.State_NotSms) {
				bNotSMS = this.State_NotSms;
			} else if (c == this.State_Invalid) {
				targetphone_number = findCanonicalAddress(canonicalAddressIds);
				if(targetphone_number != null) {
					thread.address = targetphone_number;
				}
			}
			else {
				bNotSMS = this.State_Valid;
			}
			return bNotSMS;
		}


		// Takes the thread address from the first sms of the thread that has one.
		private int fillSinglePersonId(SmsThread thread) {
			// Walks the newest-first sms cursor from its first row and returns at the first row of
			// this thread whose address column is not null. thread.id is parsed as a long, so a
			// non-numeric id throws. A missing cursor, an empty cursor or no match gives
			// State_Invalid.
			if (smsCursor == null)
				return this.State_Invalid;
			if (!smsCursor.moveToFirst())
				return this.State_Invalid;

			long thread_id = Long.valueOf(thread.id);
			do {
				long id = smsCursor.getLong(1);
				if (id != thread_id){
					continue;
				}

				boolean isNull = smsCursor.isNull(2);
				if (!isNull) {
					thread.address = smsCursor.getString(2);
					return this.State_Valid;
				}
			} while (smsCursor.moveToNext());

			return this.State_Invalid;
		}
		
		private void close() {
			// Each cursor is closed and its field set to null, so a second close does nothing and
			// initSmsContactName can reopen them.
			if(addrCursor != null) {
				addrCursor.close();
				addrCursor = null;
			}
			if(smsCursor != null) {
				smsCursor.close();
				smsCursor = null;
			}
			if(dataNameCursor != null) {
				dataNameCursor.close();
				dataNameCursor = null;
			}

		}
		
		
		@Override
		public Cursor getSingleCursor()
		{
			// Same simple threads query as querySingleThread but over all threads with a positive
			// id, newest first; the projection order matches the indices fill reads.
			Uri uri = Threads.CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build();
			String[] projection = { "_id", "message_count", "snippet", "date", "recipient_ids", "read","snippet_cs" };
			Cursor cur = contentResolver.query(uri, projection, "_id >0", null, "date DESC");
			return cur;
		}


		@Override
		public SmsThread fill(Cursor cursor)
		{
			// Builds one SmsThread from the current row. Each call runs extra work per thread: a
			// message count and an unread count from the sms table, plus address lookups through
			// the listener's cursors.
			SmsThread thread = new SmsThread();
			String id1 = cursor.getString(0);
			thread.id = id1;

			// The count comes from the sms table only, not from the message_count column, so it
			// counts the sms rows of this thread and no mms.
			int msgCount = getSmsCountByThread(id1);
			thread.message_count = String.valueOf(msgCount);

			thread.snippet = cursor.getString(2);

			thread.date =cursor.getString(3);	                       

			int hasRead = cursor.getInt(5);
			thread.read = String.valueOf(hasRead);
			// snippet_cs names the snippet's charset; extractEncStr re-decodes the snippet with
			// it, and 0 leaves it unchanged.
			int encoding = cursor.getInt(6);
			thread.snippet = extractEncStr(thread.snippet,encoding);

			// Unread count: incoming rows (type 1) of this thread with read 0. If the query
			// returns no cursor, unReadCount is left unset.
			String selectionActive = "thread_id = " + id1 +" and read = 0 and type = 1";
			final String projection[] = {"thread_id", "read", "type"};
			Cursor c = contentResolver.query(Sms.CONTENT_URI, projection , selectionActive, null, null);
			if(c!=null){
				int unreadcnt = c.getCount();
				thread.unReadCount = String.valueOf(unreadcnt);
				c.close();
			}
			
			String recipient_str = cursor.getString(4);
			
			// one thread may have several recipients.
			if(recipient_str != null){
				// Example: recipient_ids "5" resolves one address, while "5 9" resolves both and
				// joins them through MultiAddress. A null column leaves the address unset.
				String[] recipient_ids =recipient_str.split(regular);
				if(1==recipient_ids.length){
					int r = fillAddressOneContact(thread, recipient_ids[0]);
					if(r==this.State_NotSms)
						thread = null;
				}
				else{
					fillAddressMultiContact(thread, recipient_ids);
				}
			}
			// Each filled thread id is recorded here for the "-1" query of SmsCutQueryListener.
			if(threadIds == null){
				threadIds = new ArrayList<String>();
			}
			threadIds.add(thread.id);
			
			return thread;
		}
		
		/**
		 * Joins several recipient addresses into one string separated by ';'. The first address is
		 * stored as it is; each later one has any ';' inside it replaced by Old_Regular before
		 * being appended. Example: "111" then "22;2" gives "111;22&592". Null addresses are
		 * skipped.
		 */
		private class MultiAddress{
			private final char cRegular = ';';
			private final String sRegular = String.valueOf(cRegular);
			private final String Old_Regular = "&"+String.valueOf(Integer.valueOf(59));
			String addrArr;
			private void AddItem(SmsThread st){
				if (st.address==null)
					return;
				if (this.addrArr==null)
					addrArr = st.address;
				else
					this.addrArr += (cRegular + st.address.replace(sRegular, Old_Regular));
			}
		}
		
		/**
		 * Built on first use and kept for the listener's lifetime.
		 */
		private HashMap<Integer, String> mime_map = null;
		// maps MIBenum charset ids to charset names
		private HashMap<Integer, String> buildmime_map() {
			if (mime_map == null) {
				mime_map = new HashMap<Integer, String>(15);
				mime_map.put(106, "utf-8");
				mime_map.put(3, "us-ascii");
				mime_map.put(4, MIMENAME_ISO_8859_1);// iso-8859-1
				mime_map.put(5, "iso-8859-2");
				mime_map.put(6, "iso-8859-3");
				mime_map.put(7, "iso-8859-4");
				mime_map.put(8, "iso-8859-5");
				mime_map.put(9, "iso-8859-6");
				mime_map.put(10, "iso-8859-7");
				mime_map.put(11, "iso-8859-8");
				mime_map.put(12, "iso-8859-9");
				mime_map.put(17, "shift_JIS");
				mime_map.put(2026, "big5");
				mime_map.put(1000, "iso-10646-ucs-2");
				mime_map.put(1015, "utf-16");
			}
			return mime_map;
		}
		/**
		 * A final field with a literal initializer is a constant, so buildmime_map can use it even
		 * though it is declared later.
		 */
		private final String MIMENAME_ISO_8859_1 = "iso-8859-1";
		/**
		 * A snippet_cs of 0 means no charset is applied.
		 */
		private final int ANY_CHARSET = 0;

		// Re-decodes the snippet with the charset stored in snippet_cs.
		private String extractEncStr(String encStr, int charset) {
			// Treats each char of the stored text as one ISO-8859-1 byte and decodes those bytes
			// with the charset mapped from the id. Example: id 106 maps to utf-8, so the two
			// stored chars U+00C3 U+00A9 become é. Null or empty text, id 0, an id missing from
			// the map or an unsupported charset all return the text unchanged.
			if ((encStr != null) && (encStr.length() > 0)) {
				if (charset != ANY_CHARSET) {
					String mimeName = buildmime_map().get(charset);
					if (mimeName != null) {
						String str = null;
						try {
							byte[] wordBytes = encStr.getBytes(MIMENAME_ISO_8859_1);
							str = new String(wordBytes, mimeName);
						} catch (UnsupportedEncodingException e) {
							// keep the original text.
							str = encStr;
						}
	
						if (str != null) {
							encStr = str;
						}
					}
				}
			}
			
			return encStr;
		}
		
		
		/**
		 * @param thread thread that receives the joined addresses.
		 * @param canonicalAddressesIds canonical address ids of all recipients of the thread.
		 */
		private int fillAddressMultiContact(SmsThread thread, String[] canonicalAddressesIds)
		{
			// Looks up each id in turn, skipping ids with no address; one SmsThread is reused only
			// as a carrier for AddItem. If no id resolves, thread.address becomes null. The return
			// value is always 0.
			MultiAddress ma = new MultiAddress();
			SmsThread stTemp = new SmsThread();
			int len = canonicalAddressesIds.length;
			
			for(int i=0; i<len; ++i) {
				 stTemp.address = findCanonicalAddress(canonicalAddressesIds[i]);
				if(stTemp.address != null) {
					ma.AddItem(stTemp);
				}
			}
			
			thread.address = ma.addrArr;


			return 0;
		}
		
	}
	
	private Uri insertSentSms(String address, String body) {
		// Inserts into the sent URI with read set to 1; the returned uri, or null, identifies the
		// stored row for sendSMS.
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		values.put("read", 1);
		Uri uriSms = contentResolver.insert(Sms.Sent.CONTENT_URI, values);
		return uriSms;
	}
	
	@Override
	public TSMS sendSms(TSMS sms)
	{
		// Nothing is sent here: it finds the newest outgoing row (type 2) with the same address
		// and body and returns it filled through fillSms. With no cursor or no match the argument
		// comes back unchanged.
		String selection = "address =? and TYPE =2 and body =?";
		String[] selectionArgs = { sms.address, sms.body };
		Cursor cur = contentResolver.query(Sms.CONTENT_URI, Sms_PROJECTION, selection, selectionArgs, "date DESC");
		if (cur == null) {
			return sms;
		}
		
		try {
			if (cur.moveToFirst()) {
				sms = this.fillSms(cur);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cur.close();
		}
		
		return sms;
	}

	@Override
	public boolean sendSMS(TSMS sms,ISmsSentListener listener) {		
		
		TLog.d("sendSMS");
		// Steps in order: check the address, store a sent row, split the body, build the sent
		// intent, register the receiver, send. A null address or a failed store returns false
		// before anything is sent.
		if(sms.address==null){
			TLog.e("SendSms:address is null");
			return false;
		}
		Uri uri = insertSentSms(sms.address, sms.body);
		if (uri == null) {
			TLog.e("SendSms :uri is null");
			return false;
		}
		TLog.e("SendSms:" + uri.toString());
		
		SmsManager smsmanager = SmsManager.getDefault();
		// divideMessage splits the body into parts that each fit one sms; sendMultipartTextMessage
		// takes one sent intent per part, hence the list filled below.
		ArrayList<String> lspart = smsmanager.divideMessage(sms.body);
		int partcount = lspart.size();

		Intent intent = new Intent("mobilego.sms_sent_received_action");
		intent.putExtra("sms_uri", uri.toString());
		// All parts share this one-shot PendingIntent, so at most one sent broadcast comes back
		// for the whole message. The row id as request code keeps each message's uri its own.
		PendingIntent sentIntent = PendingIntent.getBroadcast(this.context, (int) ContentUris.parseId(uri), intent, PendingIntent.FLAG_ONE_SHOT);
		ArrayList<PendingIntent> lsent = new ArrayList<PendingIntent>(partcount);
		for (int i = 0; i < partcount; ++i)
			lsent.add(sentIntent);
		
		// The listener, if any, is asked to register for the same action string the intent
		// carries, before the send starts.
		if(listener != null)
			listener.registerReceiver("mobilego.sms_sent_received_action");
		
		try {
				smsmanager.sendMultipartTextMessage(sms.address, null, lspart, lsent, null);
			} catch (Exception e) {
				TLog.e("SendSms:" + e.toString());
				// sending failed, remove the stored sent sms.
				int ret = 0;
				// The delete's result and any failure from it are only logged; false is returned
				// either way.
				try {
					ret = contentResolver.delete(uri, null, null);
				}catch(Exception e2){	
					TLog.e("SendSms:" + e2.toString());
				}
				TLog.v("SendSms:Delete failed sms, ret:" + String.valueOf(ret));
				return false;
			}
		// Returns true once the message is handed to the radio. Delivery reports are not requested.
		return true;
	}
	
	@Override
	public TSMS querySendSms(Uri uri)
	{
		// Returns null for a null uri, a null cursor, an empty result or a row with null type;
		// otherwise the first row filled through fillSms.
		TSMS sms=null;
		if (uri == null)
			return sms;
		Cursor cur = contentResolver.query(uri, Sms_PROJECTION, null, null, null);
		if (cur == null) {
			return null;
		}
		try {
			if (cur.moveToFirst()) {
				sms = this.fillSms(cur);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			if(cur!=null)
				cur.close();
		}
		return sms;
	}
	
	@Override
	public boolean moveMessageToFolder(Uri uri, int folder, int error) {

		// Folder rules: inbox and draft keep the read flag, outbox and sent mark read, failed and
		// queued mark unread, and any other folder returns false without an update. Example:
		// MESSAGE_TYPE_SENT writes type, read 1 and the error code.
		boolean markAsUnread = false;
		boolean markAsRead = false;
		switch (folder) {
		case Sms.MESSAGE_TYPE_INBOX:
		case Sms.MESSAGE_TYPE_DRAFT:
			break;

		case Sms.MESSAGE_TYPE_OUTBOX:
		case Sms.MESSAGE_TYPE_SENT:
			markAsRead = true;
			break;

		case Sms.MESSAGE_TYPE_FAILED:
		case Sms.MESSAGE_TYPE_QUEUED:
			markAsUnread = true;
			break;

		default:
			return false;
		}

		ContentValues values = new ContentValues(3);

		values.put(Sms.TYPE, folder);
		if (markAsUnread) {
			values.put(Sms.READ, 0);
		} else if (markAsRead) {
			values.put(Sms.READ, 1);
		}
		values.put(Sms.ERROR_CODE, error);

		// If the update throws, it is retried once without the error code column; an exception
		// from that retry reaches the caller. True only when exactly one row changed.
		try {
			return 1 == contentResolver.update(uri, values, null, null);
		} catch (Exception e) {
			values.remove(Sms.ERROR_CODE);
			return 1 == contentResolver.update(uri, values, null, null);
		}
	}
	
	@Override
	public TSMS [] getReceivedSms(Intent intent) {
		// getMessagesFromIntent yields one SmsMessage per pdu in the intent, and each becomes its
		// own TSMS, so the array length matches the pdu count.
		SmsMessage source[] = Sms.Intents.getMessagesFromIntent(intent);
		TSMS target[] = new TSMS[source.length];
		for(int i=0;i<source.length;i++) {
			SmsMessage s = source[i];
			TSMS t = new TSMS();
			t.address = s.getOriginatingAddress();
			t.body = s.getMessageBody();
			t.date = String.valueOf(s.getTimestampMillis());
			
			// read, type and locked are set only on KITKAT or later when this app is the default
			// sms app; otherwise they stay null.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isDefaultSmsApp()){
				t.read = "0";
				t.type = "1";
				t.locked = "0";
			}
			target[i] = t;
		}
		return target;
	}
	
	@Override
	public boolean isDefaultSmsApp(){
		// Compares the secure setting naming the default sms app with a fixed package name; a null
		// or empty setting gives false.
		String default_app = Settings.Secure.getString(context.getContentResolver(), "sms_default_application"); 
		if(!TextUtils.isEmpty(default_app) && default_app.equals("com.cydalin.mobilego")){
			return true;
		}
		return false;
	}
	
	@Override
	public TSMS queryReceivedSMS(TSMS sms){
		// Finds the newest incoming unread row with the same address and body. The argument is
		// replaced, so null comes back when nothing matches.
		String selection = "address =? and TYPE =1 and read=0 and body =?";
		String[] selectionArgs = { sms.address, sms.body };
		Cursor cur = contentResolver.query(Sms.CONTENT_URI, Sms_PROJECTION, selection, selectionArgs, "date DESC");
		if (cur == null)
			return null;
		sms = null;
		try {
			if (cur.moveToFirst()) {
				sms = this.fillSms(cur);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cur.close();
		}
		return sms;
		
	}
	
	@Override
	public TSMS queryReceivedSMSByTime(TSMS sms){
		// Same as queryReceivedSMS but matches the date string exactly instead of the body.
		String selection = "address =? and TYPE =1 and read=0 and date =?";
		String[] selectionArgs = { sms.address, sms.date };
		Cursor cur = contentResolver.query(Sms.CONTENT_URI, Sms_PROJECTION, selection, selectionArgs, "date DESC");
		if (cur == null)
			return null;
		sms = null;
		try {
			if (cur.moveToFirst()) {
				sms = this.fillSms(cur);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cur.close();
		}
		return sms;
	}
	
	@Override
	public String queryThreadIdByNumber(String number) {
		// Exact string match on address with no ordering, so the thread id of whichever matching
		// row comes first is returned; null when none match or the cursor is null.
		String selection = "address = ? ";
		String[] selectionArgs = { String.valueOf(number) };
		String[] projection = { "thread_id" };
		Cursor cur = contentResolver.query(Sms.CONTENT_URI, projection, selection, selectionArgs, null);
		if (cur == null)
			return null;
		String str = null;
		try {
			cur.moveToFirst();
			if (cur.getCount() > 0)
				str = cur.getString(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cur.close();
		}

		return str;
	}
	
	public int getSmsCountByThread(String thread_id) {
		String selection = "thread_id = ? ";
		String[] selectionArgs = { String.valueOf(thread_id) };
		// A null projection reads all columns, though only the row count is used; 0 when no cursor
		// is returned.
		Cursor cur = contentResolver.query(Sms.CONTENT_URI, null, selection, selectionArgs, null);
		if (cur == null)
			return 0;
		int cnt = 0;
		try {
			cnt = cur.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cur.close();
		}
		return cnt;
	}
	
	// Sample: content://mms/part/1
	public List<TMMSPart> queryMmsPart(String mms_id)
	{
		// Reads every part whose mid equals the message id, by column name. The cursor starts
		// before the first row, so moveToNext visits all rows. An exception stops the loop and the
		// parts read so far are returned.
		List<TMMSPart> lsTMMSPart = new ArrayList<TMMSPart>();
		
		String id = mms_id;
		String selection = "mid = ? ";
		String[] selectionArgs = { String.valueOf(id) };
		Cursor cur = contentResolver.query(mmsPartUri, null, selection, selectionArgs, null);
		
		if (cur == null) {
			return lsTMMSPart;
		}
		try {
			if (cur.getCount() > 0) {
				while (cur.moveToNext()) {
					TMMSPart part = new TMMSPart();
					part.id= cur.getString(cur.getColumnIndex("_id"));
					part.ct= cur.getString(cur.getColumnIndex("ct"));
					part.name= cur.getString(cur.getColumnIndex("name"));
					part.text= cur.getString(cur.getColumnIndex("text"));
					part.data= cur.getString(cur.getColumnIndex("_data"));
					part.fn= cur.getString(cur.getColumnIndex("fn"));
					part.cid= cur.getString(cur.getColumnIndex("cid"));
					part.cl= cur.getString(cur.getColumnIndex("cl"));
					part.chset= cur.getString(cur.getColumnIndex("chset"));
					
					lsTMMSPart.add(part);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			cur.close();
		}	
		return lsTMMSPart; 
	}
	
	@Override
	public TSMS[] queryMms(String thread_id) {
		// For each mms row of the thread, builds a TSMS with its pdu fields, its address from
		// getMmsNumber and its parts from queryMmsPart, so each message costs two extra queries.
		// Only NumberFormatException is caught, and the cursor is closed in every case.
		List<TSMS> lsTsms = new ArrayList<TSMS>();	
		String selection = "thread_id = ? ";
		String[] selectionArgs = { String.valueOf(thread_id) };
		Uri uri = mmsUri;
		Cursor cur = contentResolver.query(uri, null, selection, selectionArgs, null);
		if (null == cur) {
			return lsTsms.toArray(new TSMS[0]);
		}
		
		try {
			if (cur.getCount() > 0) {
				while (cur.moveToNext()) {
					TSMS sms = new TSMS();
					
					String id = cur.getString(cur.getColumnIndex("_id"));
					sms.setId(Long.parseLong(id));
					sms.threadId= cur.getString(cur.getColumnIndex("thread_id"));
					sms.date= cur.getString(cur.getColumnIndex("date"));
					sms.read= cur.getString(cur.getColumnIndex("read"));
					sms.type= cur.getString(cur.getColumnIndex("msg_box"));
					sms.locked= cur.getString(cur.getColumnIndex("locked"));
					sms.address =getMmsNumber(id);
					PDU pdu = new PDU();
					pdu.exp= cur.getString(cur.getColumnIndex("exp"));
					pdu.ct_t= cur.getString(cur.getColumnIndex("ct_t"));
					pdu.m_cls= cur.getString(cur.getColumnIndex("m_cls"));
					pdu.m_type= cur.getString(cur.getColumnIndex("m_type"));
					pdu.v= cur.getString(cur.getColumnIndex("v"));
					pdu.m_size= cur.getString(cur.getColumnIndex("m_size"));
					pdu.pri= cur.getString(cur.getColumnIndex("pri"));
					pdu.rr= cur.getString(cur.getColumnIndex("rr"));
					pdu.d_rpt= cur.getString(cur.getColumnIndex("d_rpt"));
					pdu.seen= cur.getString(cur.getColumnIndex("seen"));
					// The subject is read raw on the two models listed below and re-decoded on
					// every other model.
					String sub =  cur.getString(cur.getColumnIndex("sub"));
					pdu.sub= null;
					String model = Build.MODEL;
					if(model.equalsIgnoreCase("SCH-I545")||model.equalsIgnoreCase("HTC_M8x")){						
						pdu.sub=cur.getString(cur.getColumnIndex("sub"));
					}else{
						// the subject is stored as iso-8859-1 bytes of utf-8 text
						try {

							if(sub != null)
								pdu.sub=new String(sub.getBytes("iso-8859-1"),"utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					

					pdu.sub_cs= cur.getString(cur.getColumnIndex("sub_cs"));

					
					sms.pdu = pdu;				
					sms.lspart= queryMmsPart(id);
					
					lsTsms.add(sms);
				}
			}
		} catch (NumberFormatException e) {
			TLog.e("e："+e.toString());
			e.printStackTrace();
		}finally{
			cur.close();
		}	
		
		return lsTsms.toArray(new TSMS[0]);
	}
	 
	// Returns the first address of the mms that is not the insert-address-token placeholder.
	public String getMmsNumber(String id) {

		// Scans the address rows in provider order; a row is skipped only when its type is 137 and
		// its address is the placeholder, so a row written by insertMMSAddr qualifies. Null when
		// no other row exists or an exception occurs.
		String selection = "msg_id = ? ";
		String[] selectionArgs = { String.valueOf(id) };
		
		Uri uri = Uri.parse("content://mms/" + id + "/addr/");	
		Cursor cur = contentResolver.query(uri, null, selection, selectionArgs, null);
		
		if (cur == null) {
			return null;
		}
		
		try {

			 while (cur.moveToNext()) {
				String  type=cur.getString(cur.getColumnIndex("type"));
				String ad=cur.getString(cur.getColumnIndex("address"));
				if(type.equals("137")&&ad.equalsIgnoreCase("insert-address-token")){
					continue;
				}else{
					cur.close(); 
					return ad;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cur.close();
		}
		return null;
	}

	public ContentValues GetInsertContext(TSMS sms) {
		// Builds the values insert would write, without writing them: messages with parts get the
		// mms columns, the rest the sms columns from updateTo. Like insert, it replaces a missing
		// address with "0000".
		if (sms.address==null || sms.address.length()==0)
			sms.address = "0000";
		
		if (sms.lspart!=null && sms.lspart.size()>0) {
			// Save mms.
			return GetInsertMMSContext(sms);
		}
		else{
			// Save sms.
			ContentValues values = new ContentValues();
			updateTo(sms, values);
			return values;
		}
	}
	
	public ContentValues GetInsertMMSContext(TSMS sms) {
		
		// Same columns as insertMMS, and sms.pdu must be non-null. The address is not among the
		// values, because mms addresses are separate rows added after the message id is known.
		ContentValues values = new ContentValues();
				
		if (sms.address==null || sms.address.length()==0)
			sms.address = "0000";

		updateColumn(values, "thread_id", sms.threadId);
		updateColumn(values, "date", sms.date);
		updateColumn(values, "read", sms.read);
		updateColumn(values, "locked", sms.locked);
		updateColumn(values, "msg_box", sms.type);
		
		updateColumn(values, "ct_t", sms.pdu.ct_t);
		updateColumn(values, "exp", sms.pdu.exp);
		updateColumn(values, "m_cls", sms.pdu.m_cls);
		updateColumn(values, "m_type", sms.pdu.m_type);
		updateColumn(values, "v", sms.pdu.v);

		updateColumn(values, "m_size", sms.pdu.m_size);
		updateColumn(values, "pri", sms.pdu.pri);
		updateColumn(values, "rr", sms.pdu.rr);
		updateColumn(values, "d_rpt", sms.pdu.d_rpt);
		updateColumn(values, "seen", sms.pdu.seen);

		updateColumn(values, "sub", sms.pdu.sub);
		updateColumn(values, "sub_cs", sms.pdu.sub_cs);

		return values;
	}
	
	@Override
	public List<ITarget> ApplyBatch(ITarget[] lsTarget) {
		
		// Works in phases: sort each target into an sms or an mms operation list, apply the sms
		// batch, apply the mms batch, then add address, part and part-data batches for the new mms
		// rows. Each operation list has a parallel list of targets, so result i belongs to target
		// i.
		List<ITarget> retlst = new ArrayList<ITarget>();
		// Maps a thread id as sent by the caller to the id addThread returned, for messages
		// inserted in the same batch.
		HashMap<String,String> newThreadIds = new HashMap<String,String>();
		
		List<ITarget> smslst = new ArrayList<ITarget>();
		ArrayList<ContentProviderOperation> smsoperationlst = new ArrayList<ContentProviderOperation>();
		List<TSMS> mmslst = new ArrayList<TSMS>();
		ArrayList<ContentProviderOperation> mmsoperationlst = new ArrayList<ContentProviderOperation>();
		
		for(ITarget tar: lsTarget) {
			if (tar instanceof TSMS) {
				TSMS sms = (TSMS)tar;
				
				switch(sms.state) {
				// Example: a thread sent with id "-5" earlier in the array got "12" from
				// addThread, so a message with threadId "-5" is stored in thread 12. A thread
				// placed later in the array than its messages is not applied to them.
				case insert: {
					// use the new thread id if the thread was created in this batch.
					if (newThreadIds.containsKey(sms.threadId))
						sms.threadId = newThreadIds.get(sms.threadId);					
					if (sms.address==null || sms.address.length()==0)
						sms.address = "0000";
					
					if (sms.lspart!=null && sms.lspart.size()>0) {
						ContentValues values = GetInsertMMSContext(sms);
	
						mmsoperationlst.add(ContentProviderOperation.newInsert(mmsUri).withValues(values).build());
						mmslst.add(sms);
					}
					else {
						ContentValues values = new ContentValues();
						updateTo(sms, values);
						
						smsoperationlst.add(ContentProviderOperation.newInsert(Sms.CONTENT_URI).withValues(values).build());
						smslst.add(sms);
					}
					break;}
				case delete: {
					// A delete without an id is skipped without adding to any list.
					if (sms.getId()==null)
						continue;
					long id = sms.getId_long();
					// sms and mms ids are independent: as for an insert, a message with parts is
					// deleted from the mms table and any other from the sms table.
					if (sms.lspart!=null && sms.lspart.size()>0) {
						mmsoperationlst.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(Uri.parse("content://mms"), id)).build());
						mmslst.add(sms);
					}
					else {
						smsoperationlst.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(Sms.CONTENT_URI, id)).build());
						smslst.add(sms);
					}
					break;}
				default:;
				}
			}else if (tar instanceof SmsThread){
				SmsThread sthread = (SmsThread) tar;
				switch(sthread.state)
				{
				case insert:
					// Runs immediately rather than in the batch, so the new id is in newThreadIds before
					// later messages of this thread are read.
					String id1 = this.addThread(sthread.address);
					// sthread.id is read before setId replaces it, so the map key is the caller's
					// id.
					newThreadIds.put(sthread.id,id1);
					sthread.setId(Long.parseLong(id1));
					retlst.add(sthread.cloneIds());
					break;
				case delete:
					// delete all the data related
					
					Uri smsUri = Sms.CONTENT_URI;
					// Same selection rules as deleteThread, but queued as a delete operation in
					// the sms batch.
					String whereClause = "thread_id is null";
					String[] whereArgs = null;
					
					if (sthread==null || sthread.id==null)
						break;

					if(!sthread.id.equals("0")){
						whereClause = "thread_id=?";
						whereArgs = new String[] { sthread.id };
						// locked messages are kept unless delLock is set.
						if (sthread.delLock==null || Integer.parseInt(sthread.delLock)==0)
							whereClause += " AND locked<>1";
					}
					else{
						String manufacturer = android.os.Build.MANUFACTURER;
						int SDK_INT = android.os.Build.VERSION.SDK_INT;
						if(manufacturer.equalsIgnoreCase("HTC") && (SDK_INT>Build.VERSION_CODES.ECLAIR_MR1) ) {
							// use the uri which can get the draft for HTC phone.
							smsUri = Sms.Draft.CONTENT_URI;
							whereClause = null;
						}
					}
					smsoperationlst.add(ContentProviderOperation.newDelete(smsUri).withSelection(whereClause,whereArgs).build());
					// The thread is added to smslst so its index still lines up with its
					// operation's result.
					smslst.add(sthread);
				default:;
				}
			}

		}
		
		try {
			// The sms batch runs first; if it throws, none of the mms batches below are applied
			// and only the thread results collected so far are returned.
			ContentProviderResult[] results = contentResolver.applyBatch("sms", smsoperationlst);
			Log.d("TTTTTTTTTTTTTTTTT","ops size:"+String.valueOf(smsoperationlst.size())+"res size:"+String.valueOf(results.length)+" res size:"+String.valueOf(smslst.size()));
			for (int i = 0; i < smslst.size(); ++i) {
				try {
				// Threads in smslst fail this cast and are skipped through the catch, and deletes
				// are skipped by state. Each insert with a result uri gets its new id, and a copy
				// of its ids goes into the result list.
				TSMS sms = (TSMS) smslst.get(i);
				if(sms.state == EIState.delete){
					continue;
				}
				
					if(results[i].uri!=null){
							long id = ContentUris.parseId(results[i].uri);
							sms.setId(id);
							sms.state = ITarget.EIState.insert;
							retlst.add(sms.cloneIds());
					}
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
			}
			
		// Applied only after the sms batch succeeds; mmsresults lines up with mmslst.
		ContentProviderResult[] mmsresults = contentResolver.applyBatch("mms", mmsoperationlst);
		// insert mms address and part separately now that the mms ids are known.
		ArrayList<ContentProviderOperation> mmsAddroperationlst = new ArrayList<ContentProviderOperation>();
		List<TMMSPart> mmspartlst = new ArrayList<TMMSPart>();	
		ArrayList<ContentProviderOperation> mmspartoperationlst = new ArrayList<ContentProviderOperation>();
		for (int i = 0; i < mmslst.size(); ++i) {
			try {
				ITarget tar = mmslst.get(i);
				if(tar instanceof SmsThread){
					continue;
				}
				TSMS sms = (TSMS)tar;
				if(sms.state == EIState.delete){
					continue;
				}
				
				// For each inserted mms, two address rows are queued with the new id, matching
				// insertMMSAddr and insertMMSAddr1, followed by one insert per part. mmspartlst
				// grows in step with the part operations, so their results can be matched by index
				// later.
				if(mmsresults[i].uri!=null){					
					long msg_id = ContentUris.parseId(mmsresults[i].uri);
					sms.setId(msg_id);
					sms.state = ITarget.EIState.insert;
				
					ContentValues values = new ContentValues();
					updateColumn(values, "msg_id", msg_id);
					updateColumn(values, "address", sms.address);
					updateColumn(values, "type", "151");// 137->FROM, 151->TO	
					
					mmsAddroperationlst.add(ContentProviderOperation.newInsert(Uri.parse("content://mms/" + msg_id + "/addr")).withValues(values).build());
						

					ContentValues values2 = new ContentValues();
					updateColumn(values2, "msg_id", msg_id);
					updateColumn(values2, "type", "137");//137->FROM, 151->TO		
					updateColumn(values2, "address", "insert-address-token");
					mmsAddroperationlst.add(ContentProviderOperation.newInsert(Uri.parse("content://mms/" + msg_id + "/addr")).withValues(values2).build());

					// insert the mms parts, using msg_id.	
					if(sms.lspart!= null){							
						for (TMMSPart part : sms.lspart){
							ContentValues values3 = new ContentValues();
							updateColumn(values3, "mid", part.ct);//there is no mid field in TMMSPart, ct is used instead.
							updateColumn(values3, "ct", part.ct);
							updateColumn(values3, "name", part.name);
							updateColumn(values3, "text", part.text);
							updateColumn(values3, "cid", part.cid);
							updateColumn(values3, "fn", part.fn);
							updateColumn(values3, "cl", part.cl);
							updateColumn(values3, "chset", part.chset);
							mmspartoperationlst.add(ContentProviderOperation.newInsert(Uri.parse("content://mms/" + String.valueOf(msg_id) +"/part")).withValues(values3).build());
							mmspartlst.add(part);
					}
				}						
									

				}
			}catch (Exception e) {
				e.printStackTrace();
				continue;
			}	
		}
		
		// Address rows are applied before parts; their results are not read.
		if(mmsAddroperationlst.size() >0){				
			contentResolver.applyBatch("mms",mmsAddroperationlst);
		}
		if(mmspartoperationlst.size() >0){				
			ContentProviderResult[] mmsresults2 = contentResolver.applyBatch("mms", mmspartoperationlst);
			// set the file path of the parts that carry data.
            ArrayList<ContentProviderOperation> mmspartoperationlst2 =new ArrayList<ContentProviderOperation>() ;
			// Each part result gives its part an id; parts with data then get an update of _data,
			// batched and applied after the loop.
			for (int i = 0; i < mmspartlst.size(); ++i) {
			
					if(mmsresults2[i].uri!=null){
						TMMSPart part = mmspartlst.get(i);
						long id = ContentUris.parseId(mmsresults2[i].uri);
						part.id = String.valueOf(id);
						if(part.data!=null){														
							ContentValues values4 = new ContentValues();
							updateColumn(values4, "_data", part.data);							 		
							mmspartoperationlst2.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(Uri.parse("content://mms//part"), id)).withValues(values4).build());
						}
					}
			}
			if(mmspartoperationlst2.size()>0){
				contentResolver.applyBatch("mms", mmspartoperationlst2);//update the file paths
			}
		}
		// end of part 
		
		// part of return.				
		for (int i = 0; i < mmslst.size(); ++i) {
			// Mms results are added last, so the returned list holds created threads first, then
			// sms, then mms.
			try {
				ITarget tar = mmslst.get(i);
				if(tar instanceof SmsThread){
					continue;
				}
				TSMS sms = (TSMS)tar;
				if(sms.state == EIState.delete){
					continue;
				}
				
				if(mmsresults[i].uri!=null){
					
					retlst.add(sms.cloneIds());
				}
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
			
		}
		
		}catch (RemoteException e) {
			// Batch failures are logged and whatever retlst already holds is returned.
			e.printStackTrace();
			
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}	
		return retlst;
	}

}
