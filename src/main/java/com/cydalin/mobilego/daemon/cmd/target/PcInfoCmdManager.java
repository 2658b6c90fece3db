/*
 * Stores PC information sent by the client in History. It is reached through a set command with
 * the add action, or through a notify command that arrives on the get path.
 */
package com.cydalin.mobilego.daemon.cmd.target;

import android.content.Context;

import com.cydalin.mobilego.daemon.cmd.impl.Action;
import com.cydalin.mobilego.daemon.cmd.impl.CmdType;
import com.cydalin.mobilego.daemon.cmd.impl.ICmd;
import com.cydalin.mobilego.daemon.cmd.impl.NotifyElement;
import com.cydalin.mobilego.daemon.cmd.impl.QueryElement;
import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.util.History;
import com.cydalin.mobilego.daemon.util.TLog;

public class PcInfoCmdManager extends TargetCmdManager {
	
    public PcInfoCmdManager(Context context) {
    	super(context);
    }

	@Override
	protected TargetType getTargetType() {
	   return TargetType.pcinfo;
	}

	@Override
	protected void reponseGet(ICmd cmd) throws Exception {
	    // Only notify commands are handled; a plain get writes no response.
	    if(cmd.getType() == CmdType.notify){
            reponseNotify(cmd);
        }
	}

	@Override
	protected void reponseSet(ICmd cmd, QueryElement qe, Action action) throws Exception {
	    // Only the first target is used, and actions other than add write no response.
	    ITarget.PCInfo e = (ITarget.PCInfo) qe.getFirstTarget();
		if (action == Action.add) {
			History his = new History(context);
			his.addItem(e);
			TLog.d("pcinfo==" + e.sys);
			responseSetSuccess(cmd, getTargetType());
		}
	}
	private void reponseNotify(ICmd cmd){
        // Any failure while reading or storing the target is swallowed, and success is still
        // reported below, even when nothing was stored.
        try{
            NotifyElement notify = (NotifyElement) cmd.getNS();
            ITarget item = notify.getTarget();
            if (item != null) {
                ITarget.PCInfo e = (ITarget.PCInfo) item;
                History his = new History(context);
                his.addItem(e);
            }
        }catch(Exception ex){
        }
        responseSetSuccess(cmd, getTargetType());
    }

}
