/*
 * Routes cmds between the desktop connection and the per-target listeners. init fills the listener
 * list, and dispatchCmd offers each incoming cmd to it. Listeners answer through writerResponse,
 * writerNotify, reportErrorException or reportException, which wrap the payload as an IqCmd or
 * MsgCmd and funnel into the synchronized write. Output reaches the onWriteXml callback only after
 * setonWriteXml has been called and startSession has set the started flag; anything earlier is
 * logged and dropped. close ends the listeners and empties the list.
 */
package com.cydalin.mobilego.daemon.cmd;

import android.content.Context;

import com.cydalin.mobilego.daemon.MobileGoGlobal;
import com.cydalin.mobilego.daemon.cmd.impl.Action;
import com.cydalin.mobilego.daemon.cmd.impl.CmdType;
import com.cydalin.mobilego.daemon.cmd.impl.ErrorElement;
import com.cydalin.mobilego.daemon.cmd.impl.ExeActionElement;
import com.cydalin.mobilego.daemon.cmd.impl.ICmd;
import com.cydalin.mobilego.daemon.cmd.impl.ICmdListener;
import com.cydalin.mobilego.daemon.cmd.impl.IqCmd;
import com.cydalin.mobilego.daemon.cmd.impl.MsgCmd;
import com.cydalin.mobilego.daemon.cmd.impl.NotifyElement;
import com.cydalin.mobilego.daemon.cmd.impl.ResponseElement;
import com.cydalin.mobilego.daemon.cmd.target.*;
import com.cydalin.mobilego.daemon.target.IFileAction;
import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.android.TargetProvider;
import com.cydalin.mobilego.daemon.target.android.struct.ITargetProvider;
import com.cydalin.mobilego.daemon.util.NotEnoughSpaceException;
import com.cydalin.mobilego.daemon.util.TLog;
import com.cydalin.mobilego.daemon.util.TargetNotFoundException;

import java.util.ArrayList;
import java.util.List;

/**
 * The hub of one connection: hands each cmd to the listener of its target type and turns the
 * listeners' answers into cmds that onWriteXml writes to the desktop.
 */
public class CmdManager {
	public interface onWriteXml {
		void onWrite(ICmd cmd);

		void onStartSession(String connectMode, String product);

		void onEndSession();
	}

	private Context context;
	private rootMgr rootMgr;
	private ITargetProvider targetProvider;
	private onWriteXml writeXml;
	/**
	 * Order matters here: dispatchCmd stops at the first listener whose listen returns true, so an
	 * earlier listener wins over a later one for the same cmd.
	 */
	private final List<ICmdListener> listeners = new ArrayList<ICmdListener>();
	/**
	 * Set by startSession under this manager's lock and read by write under the same lock;
	 * endSession does not reset it.
	 */
	private boolean sessionStarted = false;
	/**
	 * Read and set only inside the synchronized close.
	 */
	private boolean closed = false;

	public CmdManager(Context context) {
		this.context = context;
		this.rootMgr = new rootMgr(this);
		// Both helpers receive this manager while it is still being constructed; field
		// initializers have already run, so listeners exists but is empty and writeXml is still
		// null.
		this.targetProvider = new TargetProvider(context, this);
	}

	public void setonWriteXml(onWriteXml writeXml) {
		this.writeXml = writeXml;
	}

	public ITargetProvider targetProvider() {
		return targetProvider;
	}

	public rootMgr rootMgr() {
		return rootMgr;
	}

	/**
	 * Defers construction so that add can also catch a failure thrown by a listener's own
	 * constructor.
	 */
	private interface ListenerMaker {
		ICmdListener make();
	}

	/**
	 * Creates the listener of every target type, in the order they are offered cmds.
	 */
	public void init() {
		add(new ListenerMaker() {
			public ICmdListener make() {
				return new DaemonCmdManager(context);
			}
		});
		add(new ListenerMaker() {
			public ICmdListener make() {
				return new DaemonRootCmdManager(context);
			}
		});
		add(new ListenerMaker() {
			public ICmdListener make() {
				return new DeviceInfoCmdManager(context);
			}
		});
		add(new ListenerMaker() {
			public ICmdListener make() {
				return new StorageInfoCmdManager(context);
			}
		});
		add(new ListenerMaker() {
			public ICmdListener make() {
				return new ContactCmdManager(context);
			}
		});
		add(new ListenerMaker() {
			public ICmdListener make() {
				return new ContactGroupCmdManager(context);
			}
		});
		add(new ListenerMaker() {
			public ICmdListener make() {
				return new SMSCmdManager(context);
			}
		});
		add(new ListenerMaker() {
			public ICmdListener make() {
				return new CalendarAccountCmdManager(context);
			}
		});
		add(new ListenerMaker() {
			public ICmdListener make() {
				return new CalendarCmdManager(context);
			}
		});
		add(new ListenerMaker() {
			public ICmdListener make() {
				return new CallLogCmdManager(context);
			}
		});
		add(new ListenerMaker() {
			public ICmdListener make() {
				return new CallCmdManager(context);
			}
		});
		add(new ListenerMaker() {
			public ICmdListener make() {
				return new NotifyCmdManager(context);
			}
		});
		add(new ListenerMaker() {
			public ICmdListener make() {
				return new InstalledAppInfoCmdManager(context);
			}
		});
		add(new ListenerMaker() {
			public ICmdListener make() {
				return new FileCmdManager(context);
			}
		});
		add(new ListenerMaker() {
			public ICmdListener make() {
				return new FileOffsetCmdManager(context);
			}
		});
		add(new ListenerMaker() {
			public ICmdListener make() {
				return new FileStreamCmdManager(context);
			}
		});
		add(new ListenerMaker() {
			public ICmdListener make() {
				return new MediaCmdManager.AudioCmdManager(context);
			}
		});
		add(new ListenerMaker() {
			public ICmdListener make() {
				return new MediaCmdManager.VideoCmdManager(context);
			}
		});
		add(new ListenerMaker() {
			public ICmdListener make() {
				return new MediaCmdManager.ImageCmdManager(context);
			}
		});
		add(new ListenerMaker() {
			public ICmdListener make() {
				return new PlaylistCmdManager(context);
			}
		});
		add(new ListenerMaker() {
			public ICmdListener make() {
				return new WallpaperCmdManager(context);
			}
		});
		add(new ListenerMaker() {
			public ICmdListener make() {
				return new SoundsettingCmdManager(context);
			}
		});
		add(new ListenerMaker() {
			public ICmdListener make() {
				return new MediaScannerCmdManager(context);
			}
		});
		add(new ListenerMaker() {
			public ICmdListener make() {
				return new DataMemberCmdManager(context);
			}
		});
		add(new ListenerMaker() {
			public ICmdListener make() {
				return new FtpCmdManager(context);
			}
		});
		add(new ListenerMaker() {
			public ICmdListener make() {
				return new PcInfoCmdManager(context);
			}
		});
		add(new ListenerMaker() {
			public ICmdListener make() {
				return new ImeCmdManager(context);
			}
		});
		add(new ListenerMaker() {
			public ICmdListener make() {
				return new MirrorCmdManager(context);
			}
		});
		add(new ListenerMaker() {
			public ICmdListener make() {
				return new BookmarkCmdManager(context);
			}
		});
		add(new ListenerMaker() {
			public ICmdListener make() {
				return new AlarmClockCmdManager(context);
			}
		});
		add(new ListenerMaker() {
			public ICmdListener make() {
				return new BlockedCmdManager(context);
			}
		});
		add(new ListenerMaker() {
			public ICmdListener make() {
				return new LocationCmdManager(context);
			}
		});
		add(new ListenerMaker() {
			public ICmdListener make() {
				return new StatisticsCmdManager(context);
			}
		});
	}

	/**
	 * A listener that cannot be created (e.g. its native library is missing) is left out, so the
	 * others still serve.
	 */
	private void add(ListenerMaker maker) {
		try {
			ICmdListener listener = maker.make();
			// setCmdManager runs before the listener is listed, so a listener that throws here is
			// also left out.
			listener.setCmdManager(this);
			listeners.add(listener);
		} catch (Throwable e) {
			TLog.e("CmdManager.init: a listener is left out: " + e);
		}
	}

	/**
	 * Closes the listeners; a second call does nothing.
	 */
	public synchronized void close() {
		if (closed)
			return;
		closed = true;
		// A listener that fails to close is logged, and the remaining listeners still get closed.
		for (ICmdListener listener : listeners) {
			try {
				listener.close();
			} catch (Exception e) {
				TLog.e("CmdManager.close", e);
			}
		}
		// With the list cleared, every later dispatchCmd finds no listener and reports the cmd as
		// TargetNotFoundException.
		listeners.clear();
	}

	public void startSession(String mode, String product) {
		MobileGoGlobal.setConnectionModeType(MobileGoGlobal.ConnectModeType.valueOfIgnoreCase(mode));
		// The flag and the start callback run under the same lock as write, so no cmd can be sent
		// between them.
		synchronized (this) {
			sessionStarted = true;
			if (writeXml != null)
				writeXml.onStartSession(mode, product);
		}
	}

	/**
	 * Unlike startSession this takes no lock and leaves sessionStarted set.
	 */
	public void endSession() {
		if (writeXml != null)
			writeXml.onEndSession();
	}

	/**
	 * Offers the cmd to the listeners in order until one takes it.
	 */
	public void dispatchCmd(ICmd cmd) {
		try {
			// A cmd without a namespace or target type is reported as TargetNotFoundException
			// before any listener sees it.
			if (cmd.getNS() == null || cmd.getNS().getTargetType() == null)
				throw new TargetNotFoundException();
			// Iterates over a snapshot, so the loop is not disturbed if close clears the list
			// meanwhile.
			for (ICmdListener listener : new ArrayList<ICmdListener>(listeners)) {
				if (listener.listen(cmd))
					return;
			}
			// Reached when every listener declined; with an empty list the cmd goes straight to an
			// error reply.
			throw new TargetNotFoundException();
		} catch (Exception e) {
			// Any exception, including one thrown inside a listener's listen, becomes an error cmd
			// carrying the request's id instead of propagating.
			reportException(cmd, e);
		}
	}

	public void writerResponse(ICmd req, TargetType type, String param, ExeActionElement eae, ITarget[] targets) {
		ResponseElement re = new ResponseElement();
		// A null type falls back to the request's own target type, so in that case req must have a
		// namespace.
		re.setTargetType(type != null ? type : req.getNS().getTargetType());
		re.setParam(param);
		re.setExeActionElement(eae);
		re.setTargets(targets);
		write(CmdType.response, req.getId(), re);
	}

	public void writerNotify(Action action, TargetType type, ITarget target, String id) {
		NotifyElement ne = new NotifyElement();
		ne.setTargetType(type);
		ne.setNotifyAction(action);
		ne.setTarget(target);
		// Notifies go out as a MsgCmd, while responses and errors go out as an IqCmd through the
		// three-argument write.
		MsgCmd cmd = new MsgCmd();
		cmd.setType(CmdType.notify);
		// id may be null, as sendConfirmOnPhoneNotify in rootMgr passes it.
		cmd.setId(id);
		cmd.setNS(ne);
		write(cmd);
	}

	public void reportErrorException(ICmd req, int code, String msg) {
		ErrorElement ee = new ErrorElement();
		// Unlike writerResponse, this accepts a request with no namespace and leaves the target
		// type unset.
		if (req.getNS() != null)
			ee.setTargetType(req.getNS().getTargetType());
		ee.setCode(String.valueOf(code));
		ee.setContent(msg);
		write(CmdType.error, req.getId(), ee);
	}

	public void reportException(ICmd req, Exception e) {
		TLog.e("CmdManager.reportException", e);
		// Only NotEnoughSpaceException gets its own code; every other exception maps to
		// UNKNOWN_FAILED.
		int code = e instanceof NotEnoughSpaceException ? IFileAction.NOT_ENOUGH_SPACE : IFileAction.UNKNOWN_FAILED;
		// Example: an IOException with message "disk" becomes "IOException: disk", and one without
		// a message just "IOException".
		String msg = e.getClass().getSimpleName();
		if (e.getMessage() != null)
			msg += ": " + e.getMessage();
		reportErrorException(req, code, msg);
	}

	private void write(CmdType type, String id, com.cydalin.mobilego.daemon.cmd.impl.NSElement ns) {
		IqCmd cmd = new IqCmd();
		cmd.setType(type);
		cmd.setId(id);
		cmd.setNS(ns);
		write(cmd);
	}

	/**
	 * Nothing goes to the desktop before the session has started; listeners write from several
	 * threads, one cmd at a time.
	 */
	private synchronized void write(ICmd cmd) {
		// Dropped cmds are not kept, so starting the session later does not resend them.
		if (!sessionStarted || writeXml == null) {
			TLog.d("CmdManager: not sent before <session>: " + cmd.getNS().getTargetType());
			return;
		}
		// onWrite runs while this manager's lock is held, so a slow writer also holds up other
		// senders, startSession and close.
		writeXml.onWrite(cmd);
	}
}
