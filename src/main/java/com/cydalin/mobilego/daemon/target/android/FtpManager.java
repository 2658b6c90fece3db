/*
 * Runs an embedded Apache FtpServer that serves the phone's external storage to one anonymous user
 * with write permission. start builds a listener on the given command port with exactly one
 * passive data port, registers that user in a fresh user manager and starts the server. The
 * server, the user manager and the user stay in fields, so enabled, setDataTimeOut and stop all
 * act on the instance the last start created. Every method that reads or changes these fields is
 * synchronized on this object.
 */
package com.cydalin.mobilego.daemon.target.android;

import android.os.Environment;

import com.cydalin.mobilego.daemon.target.ITargetAction;
import com.cydalin.mobilego.daemon.util.TLog;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * FTP server on the phone's storage root: anonymous login with write access, the command port
 * and one passive data port as the desktop asks. Paths travel in UTF-8, the only charset the
 * server speaks.
 */
public class FtpManager implements ITargetAction.IFtpAction {

	// idle seconds of a session when data may time out (the server's default)
	private static final int IDLE_TIME = 300;

	/**
	 * Null until start succeeds; stop and a failed start set it back to null.
	 */
	private FtpServer server;
	private UserManager userManager;
	/**
	 * Set by start and kept after stop, so setDataTimeOut does nothing only before the first
	 * start.
	 */
	private BaseUser user;

	@Override
	public synchronized boolean enabled() {
		// A server that stopped but was never cleared also counts as not running.
		return server != null && !server.isStopped();
	}

	/**
	 * Applies to sessions that log in afterwards: with no time-out they never idle out.
	 */
	@Override
	public synchronized void setDataTimeOut(boolean isFileDataTimeOut) {
		if (user == null)
			return;
		// For example, true gives a 300-second limit and false gives 0.
		user.setMaxIdleTime(isFileDataTimeOut ? IDLE_TIME : 0);
		try {
			// The user is saved again into the same manager the server was given.
			userManager.save(user);
		} catch (Exception e) {
			// A failed save is only logged, and the caller is not told.
			TLog.e("FtpManager.setDataTimeOut", e);
		}
	}

	@Override
	public synchronized boolean start(int port, int dataPort, String encoding) {
		// A second start leaves the running server untouched and reports false.
		if (enabled())
			return false;
		try {
			FtpServerFactory serverFactory = new FtpServerFactory();
			ListenerFactory listenerFactory = new ListenerFactory();
			listenerFactory.setPort(port);
			DataConnectionConfigurationFactory dataFactory = new DataConnectionConfigurationFactory();
			// A single port number as text, so the server has one passive port to offer.
			dataFactory.setPassivePorts(String.valueOf(dataPort));
			listenerFactory.setDataConnectionConfiguration(dataFactory.createDataConnectionConfiguration());
			serverFactory.addListener("default", listenerFactory.createListener());

			user = new BaseUser();
			user.setName("anonymous");
			user.setHomeDirectory(getRootDir().getAbsolutePath());
			List<Authority> authorities = new ArrayList<Authority>();
			authorities.add(new WritePermission());
			user.setAuthorities(authorities);
			// The user manager is created fresh on each start, and the anonymous user is its only
			// entry.
			userManager = new PropertiesUserManagerFactory().createUserManager();
			userManager.save(user);
			serverFactory.setUserManager(userManager);

			// The server is built only after the user manager is set, so it serves that user.
			server = serverFactory.createServer();
			server.start();
			TLog.d("FtpManager.start on " + port + ", data port " + dataPort);
			return true;
		} catch (Exception e) {
			// Clearing the field makes enabled report false; the cause is kept inside the thrown
			// exception.
			server = null;
			throw new RuntimeException("start ftp server failed: " + e.getMessage(), e);
		}
	}

	@Override
	public synchronized void stop() {
		// Calling stop again, or before any start, does nothing.
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	@Override
	public boolean isExistRootDir() {
		File root = getRootDir();
		// The storage root may be null, which counts as missing.
		return root != null && root.isDirectory();
	}

	@Override
	public String getEncoding() {
		return "UTF-8";
	}

	private File getRootDir() {
		return Environment.getExternalStorageDirectory();
	}
}
