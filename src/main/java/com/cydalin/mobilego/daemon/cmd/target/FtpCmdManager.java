/*
 * Controls an FTP service through the provider. A get reports whether it is enabled as "1" or "0".
 * Create or add parses both ports, requires the root directory, starts the server, sets the data
 * timeout from the USB connect mode and replies with the path encoding. Terminate or remove stops
 * it, and any other set action is rejected.
 */
package com.cydalin.mobilego.daemon.cmd.target;

import android.content.Context;
import android.util.Log;

import com.cydalin.mobilego.daemon.MobileGoGlobal;
import com.cydalin.mobilego.daemon.cmd.impl.Action;
import com.cydalin.mobilego.daemon.cmd.impl.ExeActionElement;
import com.cydalin.mobilego.daemon.cmd.impl.ICmd;
import com.cydalin.mobilego.daemon.cmd.impl.QueryElement;
import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.ITargetAction;
import com.cydalin.mobilego.daemon.util.SDCardNotFoundException;

public class FtpCmdManager extends TargetCmdManager {
	
	private final String TAG = "FtpCmdManager";
	
	public FtpCmdManager(Context ctx) {
		super(ctx);
	}

	@Override
	protected TargetType getTargetType() {
		return TargetType.ftp;
	}
	
	private ITargetAction.IFtpAction getTargetMgr() {
		return targetProvider.getFtpProvider();
	}

	@Override
	protected void reponseGet(ICmd tmpCmd) throws Exception {
		ITargetAction.IFtpAction ftpMgr = getTargetMgr();
		ITarget.TFtp res = new ITarget.TFtp();
		// The boolean is sent as "1" or "0", not as true or false.
		res.enabled = String.valueOf(ftpMgr.enabled()?1:0);
		
		responseGet(tmpCmd, getTargetType(), res);
	}

	@Override
	protected void reponseSet(ICmd tmpCmd, QueryElement query,Action exeAction) throws Exception {
		switch (exeAction) {
		case create:
		case add:
			ITarget.TFtp ftp = (ITarget.TFtp) query.getFirstTarget();
			boolean res = false;
			try {
		         // Integer.valueOf throws NumberFormatException on a port string that is not
		         // numeric, and it propagates to the caller.
		         int cmdPort = Integer.valueOf(ftp.cmdPort);	 
		         int dataPort = Integer.valueOf(ftp.dataPort);
		         Log.e(TAG,"reponseSet:create");
		         Log.e(TAG,"cmdPort: "+ String.valueOf(cmdPort));
                 Log.e(TAG,"dataPort: "+ String.valueOf(dataPort));
		         ITargetAction.IFtpAction ftpMgr = this.getTargetMgr();
		         // Checked before start, so no server is started when the root directory is
		         // missing.
		         if (ftpMgr.isExistRootDir() == false) {
		        	 throw new SDCardNotFoundException();
		         }             
		         // A false result from start is treated as a server already running and turned
		         // into an exception.
		         res = ftpMgr.start(cmdPort, dataPort,ftp.charset);
		         if (res) {
		        	 ftpMgr.setDataTimeOut(MobileGoGlobal.IsUsbConnectMode());		            		
	            	 String pathEncoding = ftpMgr.getEncoding();
	            	 // With an encoding, the charset reply replaces the success reply; with a null
	            	 // encoding, the code falls through to responseSetSuccess.
	            	 if (pathEncoding != null) {
	            		 responseCharset(tmpCmd, this.getTargetType(), pathEncoding);
	            		 return;
	            	 }
		         }else{
		        	 Log.e(TAG,"FTP already start");
		        	 throw new UnsupportedOperationException("FTP already start");
		         }
			}catch(Exception ex){
				throw ex;
			}
			break;

		case terminate:
		case remove:
			// Stop is followed by the success reply below.
			getTargetMgr().stop();
			break;
		default:
			throw new UnsupportedOperationException("set nothing");
		}
		
		responseSetSuccess(tmpCmd, getTargetType());
	}
	
	/**
	 * The encoding travels in the newName field of an ExeActionElement, and the response param is
	 * written as null.
	 */
	protected void responseCharset(ICmd cmd, TargetType target,String param) {
		ExeActionElement res  = new ExeActionElement();
		res.setNewName(param);
		getCmdManager().writerResponse(cmd, target,null, res, null);
	}
}
