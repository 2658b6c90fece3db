package com.cydalin.mobilego.daemon.cmd.target;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.Telephony;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cydalin.mobilego.daemon.cmd.impl.Action;
import com.cydalin.mobilego.daemon.cmd.impl.ChatElement;
import com.cydalin.mobilego.daemon.cmd.impl.CmdType;
import com.cydalin.mobilego.daemon.cmd.impl.ExeActionElement;
import com.cydalin.mobilego.daemon.cmd.impl.ICmd;
import com.cydalin.mobilego.daemon.cmd.impl.QueryElement;
import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.ITarget.SmsThread;
import com.cydalin.mobilego.daemon.target.ITarget.TSMS;
import com.cydalin.mobilego.daemon.target.ITargetAction.ISMSAction;
import com.cydalin.mobilego.daemon.target.ITargetAction.ISmsSentListener;
import com.cydalin.mobilego.daemon.target.android.struct.TCallLog;
import com.cydalin.mobilego.daemon.util.TLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SMSCmdManager extends TargetCmdManager {
	@Override
	protected TargetType getTargetType() {
		return TargetType.sms;
	}

	@Override
	protected boolean canResolve(TargetType tt) {
		return tt == TargetType.sms || tt == TargetType.thread;
	}

	private SMSReceiver receiver = new SMSReceiver();
	private PhoneReceiver phoneReceiver;

	public SMSCmdManager(Context ctx) {
		super(ctx);
		IntentFilter i = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		i.setPriority(Integer.MAX_VALUE);

		ctx.registerReceiver(receiver, i);

		phoneReceiver = new PhoneReceiver();
		IntentFilter callLogFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		ctx.registerReceiver(phoneReceiver, callLogFilter);
	}

	@Override
	public void close() {
		if (receiver != null) {
			context.unregisterReceiver(receiver);
			receiver = null;
		}
		if (sentReceiver != null) {
			context.unregisterReceiver(sentReceiver);
			sentReceiver = null;
		}
		if (phoneReceiver != null) {
			context.unregisterReceiver(phoneReceiver);
			if (phoneReceiver.listener != null) {
				// the call-state listener goes with its receiver
				TelephonyManager manager = (TelephonyManager) context.getSystemService(Service.TELEPHONY_SERVICE);
				manager.listen(phoneReceiver.listener, PhoneStateListener.LISTEN_NONE);
			}
			phoneReceiver = null;
		}
		super.close();
	}

	private ISMSAction getTargetMgr() {
		return targetProvider.getSMSProvider();
	}

	private SentReceiver sentReceiver;
	private ArrayList<String> smsCmdId;

	protected void reponseChat(ICmd cmd) throws Exception {
		TLog.d("reponseChat");
		if (smsCmdId == null) {
			smsCmdId = new ArrayList<String>();
		}
		ChatElement ne = (ChatElement) cmd.getNS();
		ISMSAction tIMgr = getTargetMgr();
		String[] to = ne.getTo().split(",");
		TSMS sms = (TSMS) ne.getTarget();
		final String id = cmd.getId();
		ISmsSentListener l = new ISmsSentListener() {
			@Override
			public void registerReceiver(String action) {
				TLog.d("ISmsSentListener:" + action);
				if (sentReceiver != null) {
					sentReceiver.SetCmdId(id);
				}
				if (sentReceiver == null) {
					sentReceiver = new SentReceiver();
					sentReceiver.SetCmdId(id);
					IntentFilter intentFilter = new IntentFilter();
					intentFilter.addAction(action);
					context.registerReceiver(sentReceiver, intentFilter);
				}
			}
		};
		for (String addr : to) {
			// one sent result comes back per number
			smsCmdId.add(id);
			sms.address = addr;
			tIMgr.sendSMS(sms,l);
		}

		// not the default SMS app: track the send state by polling
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && !tIMgr.isDefaultSmsApp()) {
			new SmsState(to, sms, tIMgr, id).start();
		}
	}

	@Override
	protected void reponseGet(ICmd cmd) throws Exception {
		TLog.d("reponseGet");
		if (cmd.getType() == CmdType.chat) {
			TLog.e("CmdType.chat");
			reponseChat(cmd);
			return;
		}

		ISMSAction tIMgr = getTargetMgr();
		QueryElement qe = (QueryElement) cmd.getNS();
		ITarget[] sList = null;
		ITarget single = null;
		ExeActionElement ea = qe.getExeActionElement();
		if (ea != null && ea.getExeAction() == Action.length) {
			int i = tIMgr.getCount();
			responseLength(cmd, getTargetType(), i);
			return;
		}

		String sParam = qe.getParam();
		if (sParam != null) {
			IQCutParam param = IQCutParam.fromParam(sParam);
			if (param.getOneMax() > 0) {
				TLog.d("param.getOneMax() > 0");
				CutListener listener = new CutListener(cmd, param);
				TargetType tt = qe.getTargetType();
				switch (tt) {
				case thread:
					TLog.d("param.getOneMax() > 0 thread");
					tIMgr.queryThread(listener);
					return;
				case sms:
					TLog.d("param.getOneMax() > 0 sms");
					single = qe.getFirstTarget();
					if (single != null) {
						if (single instanceof SmsThread) {
							tIMgr.querySms_Thread(listener, (SmsThread) single);
							return;
						} else if (single instanceof TSMS) {
							TSMS sms = (TSMS) single;
							if (sms.type != null) {
								tIMgr.querySms_Type(listener, Integer.parseInt(sms.type));
								return;
							}
						}
					}
					tIMgr.querySms_Thread(listener, null);
					return;
				default:
				}
			}
		} else {
			TLog.d("sParam == null)");
			TargetType tt = qe.getTargetType();
			switch (tt) {
			case thread:
				TLog.d("sParam == null thread");
				single = qe.getFirstTarget();
				if (single != null && (single instanceof SmsThread)) {
					TLog.d("sParam == null thread 11");
					SmsThread t = (SmsThread) single;
					SmsThread counts = tIMgr.querySingleThread(t);
					if (counts != null) {
						responseGet(cmd, getTargetType(), counts);
					} else {
						TLog.d("sParam == null thread responseSetSuccess");
						responseSetSuccess(cmd, getTargetType());
					}
					return;
				} else {
					TLog.d("sParam == null thread 22");
					sList = tIMgr.queryThreadNoParam();
					responseGet(cmd, getTargetType(), sList);
					return;
				}
			case sms:
				TLog.d("sParam == null sms");
				single = qe.getFirstTarget();
				if (single != null) {
					boolean isThread = single instanceof SmsThread;
					TLog.d("sParam == null sms:" + isThread);
					if (isThread) {
						SmsThread t = (SmsThread) single;
						if (t.address == null) {
							sList = tIMgr.querySms_ThreadNoParam(t);
							if (ea != null && ea.getExeAction() == Action.all && t.id != null && !"0".equals(t.id)) {
								TLog.d("sParam == null sms thread id:" + t.id);
								TSMS[] mmsList = tIMgr.queryMms(t.id);
								if (sList != null && mmsList.length > 0) {
									TSMS[] temp = new TSMS[sList.length + mmsList.length];
									System.arraycopy(sList, 0, temp, 0, sList.length);
									System.arraycopy(mmsList, 0, temp, sList.length, mmsList.length);
									sList = temp;
								} else if(sList == null) {
									sList = mmsList;
								}
							} 
							responseGet(cmd, getTargetType(), sList);
							return;
						} else {
							TLog.d("sParam == null smsthread  thread.address != null");
						}
					} else if (single instanceof TSMS) {
						TLog.d("sParam == null TSMS 11");
						TSMS sms = (TSMS) single;
						if (sms.type != null) {
							TLog.d("sParam == null sms.type:" + sms.type);
							sList = tIMgr.querySms_TypeNoParam(Integer.parseInt(sms.type));
							responseGet(cmd, getTargetType(), sList);
							return;
						}
					}
				}
				TLog.d("sParam == null querySms_ThreadNoParam");
				sList = tIMgr.querySms_ThreadNoParam(null);
				responseGet(cmd, getTargetType(), sList);
				return;
			}
		}
		throw new RuntimeException("lose CutParam");
	}

	@Override
	protected void reponseSet(ICmd cmd, QueryElement qe, Action action) throws Exception {
		TLog.d("reponseSet");
		ISMSAction tIMgr = getTargetMgr();
		ITarget target = qe.getFirstTarget(), single = null;
		int rs = 0;
		switch (action) {
		case add:
			boolean isTSMS = target instanceof TSMS;
			TLog.d("reponseSet, add:" + isTSMS);
			if (isTSMS) {
				TSMS sms = (TSMS) target;
				rs = tIMgr.insert(sms);
				if (rs > 0) {
					single = sms.cloneIds();
					responseGet(cmd, getTargetType(), single);
					return;
				}
			} else {
				boolean isThread = target instanceof SmsThread;
				if (isThread) {
					SmsThread thread = (SmsThread) target;
					thread.id = tIMgr.addThread(thread.address);
					SmsThread threadTemp = new SmsThread();
					threadTemp.id = thread.id;
					responseGet(cmd, TargetType.thread, threadTemp);
					return;
				}
			}
			break;
		case update:
			isTSMS = target instanceof TSMS;
			TLog.d("reponseSet, update:" + isTSMS);
			if (isTSMS) {
				TSMS sms = (TSMS) target;
				rs = tIMgr.update(sms);
			}
			break;
		case remove:
			if (target == null) {
				rs = tIMgr.deleteAll();
			} else if (target instanceof TSMS) {
				rs = tIMgr.delete((TSMS) target);
			} else {
				rs = tIMgr.deleteThread((SmsThread) target);
			}
			break;
		case batch:
			TLog.d("reponseSet, batch");
			ITarget[] tsmsArr = qe.getTargets();
			List<ITarget> itFind = new ArrayList<ITarget>();
			// maps thread ids sent by the client to the ids created here
			HashMap<String, String> oldNewThreadId = new HashMap<String, String>();
			String lastId = null;
			for (ITarget itt : tsmsArr) {
				if (itt instanceof TSMS) {
					TSMS sms = (TSMS) itt;
					switch (sms.state) {
					case insert:
						TLog.d("reponseSet, batch, TSMS add");

						if (oldNewThreadId.containsKey(sms.threadId)) {
							sms.threadId = oldNewThreadId.get(sms.threadId);
							rs = tIMgr.insert(sms);
							if (rs > 0) {
								single = sms.cloneIds();
								itFind.add(single);
								lastId = ((TSMS) single).getId();
							}
						} else {
							rs = tIMgr.insert(sms);
							if (rs > 0) {
								single = sms.cloneIds();
								itFind.add(single);
								lastId = ((TSMS) single).getId();
							}
						}
						break;
					case delete:
						TLog.d("reponseSet, batch, TSMS del");
						sms.setId(lastId);
						tIMgr.delete(sms);
						break;
					default:
						break;
					}
				} else if (itt instanceof SmsThread) {
					SmsThread thread = (SmsThread) itt;
					switch (thread.state) {
					case insert:
						TLog.d("reponseSet, batch, inserts");
						String nThread = tIMgr.addThread(thread.address);
						oldNewThreadId.put(thread.id, nThread);
						thread.setId(Long.parseLong(nThread));
						single = thread.cloneIds();
						itFind.add(single);
						break;
					case delete:
						TLog.d("reponseSet, batch, del");
						tIMgr.deleteThread(thread);
						break;
					default:
						break;
					}
				}
			}
			ITarget[] iTars = itFind.toArray(new ITarget[0]);
			responseGet(cmd, getTargetType(), iTars);
			return;
		default:
			break;
		}
		if (rs > 0) {
			responseSetSuccess(cmd, getTargetType());
		} else if (rs == 0) {
			getCmdManager().reportErrorException(cmd, 0, tIMgr.getErrorMsg(0));
		} else
			throw new UnsupportedOperationException("set nothing");
	}

	private class SentReceiver extends BroadcastReceiver {
		private TimeRunnable idleTimer;
		private String cmdId = "";

		public void SetCmdId(String id) {
			cmdId = id;
			// another message is on its way: hold the idle countdown until its result comes
			if (idleTimer != null) {
				idleTimer.pause();
			}
		}

		@Override
		public void onReceive(Context ctx, Intent intent) {
			try {
				String action = intent.getAction();
				TLog.e("SentReceiver:" + action);
				if (action != null) {

					String uri = intent.getStringExtra("sms_uri");
					TLog.e("SemdSmsOnReciver:" + uri);
					if (uri != null) {
						SentReceiverRunnable sentsms = new SentReceiverRunnable();
						sentsms.smsUri = Uri.parse(uri);
						sentsms.resultCode = getResultCode();

						Thread t = new Thread(sentsms, "sentSmsState");
						t.setDaemon(true);
						t.start();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		private class SentReceiverRunnable implements Runnable {
			private Uri smsUri;
			private int resultCode;

			@Override
			public void run() {
				if (idleTimer != null) {
					idleTimer.pause();
				}

				// folder the sent message is moved to, 0 leaves it in place
				int op;
				int errorCode = resultCode;
				switch (resultCode) {
				case Activity.RESULT_OK:
					op = Telephony.Sms.MESSAGE_TYPE_SENT;
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				case SmsManager.RESULT_ERROR_NULL_PDU:
				case 2500:
					op = Telephony.Sms.MESSAGE_TYPE_FAILED;
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					op = Telephony.Sms.MESSAGE_TYPE_QUEUED;
					break;
				default:
					op = 0;
					break;
				}

				ISMSAction act = getTargetMgr();
				if (op != 0) {
					if (resultCode == Activity.RESULT_OK) {
						errorCode = 0;
					}
					act.moveMessageToFolder(smsUri, op, errorCode);
				}

				TSMS sms = act.querySendSms(smsUri);
				if (sms != null) {
					if (smsCmdId != null && smsCmdId.size() > 0) {
						cmdId = smsCmdId.get(0);
						smsCmdId.remove(0);
					}
					getCmdManager().writerNotify(Action.add, getTargetType(), sms, cmdId);
				}

				if (idleTimer == null) {
					idleTimer = new TimeRunnable();
					Thread t = new Thread(idleTimer, "closeSent");
					t.setDaemon(true);
					t.start();
				} else {
					idleTimer.resume();
				}
			}
		}

		// unregisters the sent receiver after a few idle seconds
		private class TimeRunnable implements Runnable {
			private int time;
			private int Pause_Value = -10;

			public void pause() {
				time = Pause_Value;
			}

			public void resume() {
				time = 3;
			}

			@Override
			public void run() {
				resume();

				while (true) {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}

					if (time == Pause_Value) {
						continue;
					}
					time--;
					if (time <= 0) {
						break;
					}

				}
				idleTimer = null;
				if (sentReceiver != null) {
					context.unregisterReceiver(sentReceiver);
					sentReceiver = null;
				}
			}
		}

	}

	private class SmsState extends Thread {
		String[] numbers;
		TSMS sms;
		ISMSAction mgr;
		String id;

		public SmsState(String[] numbers, TSMS sms, ISMSAction mgr, String id) {
			TLog.d("SmsState:" + numbers);
			this.numbers = numbers;
			this.sms = sms;
			this.mgr = mgr;
			this.id = id;
		}

		@Override
		public void run() {
			TLog.d("SmsState");
			try {
				Thread.sleep(5 * 1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			for (String addr : numbers) {
				sms.address = addr;
				TSMS result = null;
				for (int i = 0; i < 5; i++) {
					result = mgr.sendSms(sms);
					if (!TextUtils.isEmpty(result.threadId)) {
						break;
					} else {
						try {
							Thread.sleep(1 * 1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				if (!TextUtils.isEmpty(result.threadId)) {
					long date = Long.parseLong(result.date);
					if (System.currentTimeMillis() - date > (10 * 1000)) {
						result.type = "5";
						getCmdManager().writerNotify(Action.add, getTargetType(), result, id);
					} else {
						getCmdManager().writerNotify(Action.add, getTargetType(), result, id);
					}
				} else {
					result.type = "5";
					String threadId = mgr.queryThreadIdByNumber(addr);
					if (threadId != null) {
						result.threadId = threadId;
					}
					result.date = String.valueOf(System.currentTimeMillis());
					result.setId(String.valueOf(-1));
					getCmdManager().writerNotify(Action.add, getTargetType(), result, id);
				}
			}

		}

	}

	private class SMSReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				TLog.d("SMSReceiver:" + action);
				TLog.e("sms:" + action);
				ISMSAction tgtMgr = getTargetMgr();
				TSMS[] tarr = tgtMgr.getReceivedSms(intent);
				if (tarr == null || tarr.length == 0)
					return;

				ReceiverRunnable receiverRunnable = new ReceiverRunnable();
				receiverRunnable.smss = tarr;
				receiverRunnable.ctx = context;

				Thread t = new Thread(receiverRunnable, "smsReceiver");
				t.setDaemon(true);
				t.start();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		private class ReceiverRunnable implements Runnable {
			private TSMS[] smss;
			private Context ctx;

			@Override
			public void run() {
				ISMSAction act = getTargetMgr();
				TSMS sms = null;
				String body = "";
				for (TSMS s : smss) {
					sms = s;
					body += sms.body;
				}
				sms.body = body;
				TSMS single = null;
				int tryTime = 0;
				// retry until the provider has stored the received message
				do {
					try {
						single = act.queryReceivedSMS(sms);
						if (single == null) {
							Thread.sleep(1000);
							single = act.queryReceivedSMSByTime(sms);
						} else {
							SmsThread st = new SmsThread();
							st.id = single.threadId;
							SmsThread smsThread = act.querySingleThread(st);

							Cursor c = ctx.getContentResolver().query(
									CommonDataKinds.Phone.CONTENT_URI,
									new String[] { CommonDataKinds.Phone.DISPLAY_NAME,
											CommonDataKinds.Phone.CONTACT_ID }, "data1 = ?",
									new String[] { String.valueOf(smsThread.address) }, null);

							while (c != null && c.moveToFirst()) {
								single.name = c.getString(0);
								single.contactid = c.getString(1);
								break;
							}
							if (c != null) {
								c.close();
							}
							break;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} while (++tryTime < 5);

				if (single == null) {
					if (sms.getId() != null) {
						sms.setId(sms.getId());
					} else {
						sms.setId(String.valueOf(-1));
					}
					String threadIdByTime = act.queryThreadIdByNumber(sms.address);
					if (null != threadIdByTime && sms.threadId == null) {
						sms.threadId = threadIdByTime;
						sms.date = String.valueOf(System.currentTimeMillis());
					}
				} else {
					sms = single;
				}

				getCmdManager().writerNotify(Action.added, getTargetType(), sms, null);
			}

		}

	}

	private class PhoneReceiver extends BroadcastReceiver {
		private PhoneStateListener listener;

		@Override
		public void onReceive(final Context ctx, Intent intent) {
			if (listener == null) {
				listener = new PhoneStateListener() {

					@Override
					public void onCallStateChanged(int state, String incomingNumber) {
						TLog.d("state=" + state + "   number=" + incomingNumber);
						TCallLog log = null;
						Cursor cursor = null;
						switch (state) {
						case TelephonyManager.CALL_STATE_IDLE:
							log = new TCallLog();
							log.setNumber(incomingNumber);
							String selection = CommonDataKinds.Phone.NUMBER + " = ?";
							String[] projection = { CommonDataKinds.Phone.DISPLAY_NAME, CommonDataKinds.Phone.CONTACT_ID };
							cursor = ctx.getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI, projection, selection,
									new String[] { String.valueOf(incomingNumber) }, null);
							if (null != cursor && cursor.moveToFirst()) {
								String contactName = cursor.getString(0);
								String contactId = cursor.getString(1);
								log.setName(contactName);
								log.setContactId(contactId);
							}
							if (null != cursor) {
								cursor.close();
							}
							getCmdManager().writerNotify(Action.remove, TargetType.calllog, log, null);
							break;
						case TelephonyManager.CALL_STATE_OFFHOOK:
							log = new TCallLog();
							log.setNumber(incomingNumber);
							String selection2 = CommonDataKinds.Phone.NUMBER + " = ?";
							String[] projection2 = { CommonDataKinds.Phone.DISPLAY_NAME, CommonDataKinds.Phone.CONTACT_ID };
							cursor = ctx.getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI, projection2, selection2,
									new String[] { String.valueOf(incomingNumber) }, null);
							if (null != cursor && cursor.moveToFirst()) {
								String contactName = cursor.getString(0);
								String contactId = cursor.getString(1);
								log.setName(contactName);
								log.setContactId(contactId);
							}
							if (null != cursor) {
								cursor.close();
							}
							getCmdManager().writerNotify(Action.answering, TargetType.calllog, log, null);
							break;
						case TelephonyManager.CALL_STATE_RINGING:
							log = new TCallLog();
							log.setNumber(incomingNumber);
							String selection3 = CommonDataKinds.Phone.NUMBER + " = ?";
							String[] projection3 = { CommonDataKinds.Phone.DISPLAY_NAME, CommonDataKinds.Phone.CONTACT_ID };
							cursor = ctx.getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI, projection3, selection3,
									new String[] { String.valueOf(incomingNumber) }, null);
							if (null != cursor && cursor.moveToFirst()) {
								String contactName = cursor.getString(0);
								String contactId = cursor.getString(1);
								log.setName(contactName);
								log.setContactId(contactId);
							}
							if (null != cursor) {
								cursor.close();
							}
							getCmdManager().writerNotify(Action.added, TargetType.calllog, log, null);
							break;
						default:
							break;
						}
						super.onCallStateChanged(state, incomingNumber);
					}
				};
				// registered once: each registration reports the current state again
				TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Service.TELEPHONY_SERVICE);
				manager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
			}
		}

	}
}
