package com.cydalin.mobilego.daemon.cmd;

import com.cydalin.mobilego.daemon.cmd.target.TargetType;
import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.util.DirTransfer.RootExecutor;
import com.cydalin.mobilego.daemon.util.TLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs commands as root through su, one su for each command, and keeps the output of the last one.
 */
public class rootMgr {
	private static final Pattern FAILURE = Pattern.compile("Failure \\[(\\S+)\\]");
	private CmdManager cmdManager;
	private String execRes;

	public rootMgr(CmdManager cmdManager) {
		this.cmdManager = cmdManager;
	}

	/**
	 * The first su found, or "" when the phone has none.
	 */
	public static String getRootSu() {
		return RootExecutor.getSu();
	}

	public static boolean isPhoneRooted() {
		return getRootSu().length() > 0;
	}

	/**
	 * Runs cmd in the given su and waits for it. Returns its exit code, or -1 without su or when
	 * it could not run.
	 */
	public static int runCommand(String su, String cmd) {
		return run(su, cmd, null);
	}

	private static int run(String su, String cmd, ByteArrayOutputStream out) {
		if (su == null || su.length() == 0)
			return -1;
		try {
			Process p = new ProcessBuilder(su).redirectErrorStream(true).start();
			OutputStream os = p.getOutputStream();
			os.write((cmd + "\nexit\n").getBytes());
			os.flush();
			os.close();
			InputStream is = p.getInputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = is.read(buf)) > 0) {
				if (out != null)
					out.write(buf, 0, n);
			}
			return p.waitFor();
		} catch (Exception e) {
			TLog.e("rootMgr run " + cmd, e);
			return -1;
		}
	}

	/**
	 * True when su ran cmd and it exited with 0. getExecRes then tells what it printed.
	 */
	public boolean runRootCommand(String cmd) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int ret = run(getRootSu(), cmd, out);
		String text = out.toString().trim();
		Matcher m = FAILURE.matcher(text);
		if (m.find()) {
			execRes = m.group(1);
		} else {
			execRes = ret == 0 ? null : text;
		}
		return ret == 0;
	}

	/**
	 * Null after a command that succeeded, else the token of "Failure [TOKEN]" or the error text.
	 */
	public String getExecRes() {
		return execRes;
	}

	public boolean mountSystem(boolean readOnly) {
		return runRootCommand("mount -o remount," + (readOnly ? "ro" : "rw") + " /system");
	}

	/**
	 * Asks the desktop to tell the user to confirm on the phone (e.g. the su prompt).
	 */
	public void sendConfirmOnPhoneNotify(String type) {
		ITarget.TConfirmOnPhone target = new ITarget.TConfirmOnPhone();
		target.type = type;
		cmdManager.writerNotify(null, TargetType.confirmonphone, target, null);
	}
}
