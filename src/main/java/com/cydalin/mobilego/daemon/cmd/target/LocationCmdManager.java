/*
 * Serves location data to the PC side. Get requests return every stored location, whatever action
 * is given. Set requests add one location, or delete one or all of them, and action codes other
 * than add, remove and del end in an exception.
 */
package com.cydalin.mobilego.daemon.cmd.target;

import android.content.Context;

import com.cydalin.mobilego.daemon.cmd.impl.Action;
import com.cydalin.mobilego.daemon.cmd.impl.ICmd;
import com.cydalin.mobilego.daemon.cmd.impl.QueryElement;
import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.ITargetAction;

// 位置
public class LocationCmdManager extends TargetCmdManager {

    public LocationCmdManager(Context context) {
        super(context);
    }

    @Override
    protected TargetType getTargetType() {
        return TargetType.location;
    }

    private ITargetAction.ILocationAction getTargetMgr() {
        return targetProvider.getLocationProvider();
    }

    @Override
    public void reponseGet(ICmd cmd) throws Exception {
        ITargetAction.ILocationAction targetMgr = getTargetMgr();

        // The action is not examined, so every get request gets the full location list.
        ITarget.TLocation[] locations = targetMgr.query();
        responseGet(cmd, getTargetType(), locations);
    }

    @Override
    public void reponseSet(ICmd cmd, QueryElement qe, Action action) throws Exception {

        ITargetAction.ILocationAction targetMgr = getTargetMgr();

        int result = 0;
        ITarget.TLocation keyEntity = (ITarget.TLocation) qe.getFirstTarget();
        switch (action) {
            case add:
                try {
                    targetMgr.insert(keyEntity);
                    responseSetSuccess(cmd, this.getTargetType());
                } catch (Exception e) {
                    // An insert failure is reported to the PC here and not thrown, and the method
                    // returns either way.
                    this.cmdManager.reportException(cmd, e);
                }
                return;

            case remove:
            case del: {
                // With no target entity, remove and del clear all locations. If deleteAll returns
                // 0 or less, that still counts as success.
                if (keyEntity == null) {
                    result = targetMgr.deleteAll();

                    if (result <= 0) {
                        responseSetSuccess(cmd, this.getTargetType());
                        return;
                    }
                } else {
                    result = targetMgr.delete(keyEntity);
                }

                // A positive count from either delete is answered by sending the request's target
                // back through responseGet, instead of with a plain success reply.
                if (result > 0) {
                    responseGet(cmd, this.getTargetType(), keyEntity);
                    return;
                }
            }
            break;
        }

        // A single delete that removes nothing, and any unhandled action, reach this point with
        // result 0 or less and throw.
        if (result <= 0)
            throw new UnsupportedOperationException("set nothing");

        responseSetSuccess(cmd, this.getTargetType());
    }
}
