/*
 * Reads and writes sound settings through the sound-setting provider. A get returns the current
 * TSoundsetting, and a set with the update action applies the first target.
 */
package com.cydalin.mobilego.daemon.cmd.target;

import android.content.Context;

import com.cydalin.mobilego.daemon.cmd.impl.Action;
import com.cydalin.mobilego.daemon.cmd.impl.ICmd;
import com.cydalin.mobilego.daemon.cmd.impl.QueryElement;
import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.ITargetAction;

public class SoundsettingCmdManager extends TargetCmdManager {

    public SoundsettingCmdManager(Context context) {
        super(context);
    }

    @Override
    protected TargetType getTargetType() {
        return TargetType.soundsetting;
    }

    private ITargetAction.ISoundsettingAction getTargetMgr() {
        return targetProvider.getSoundsettingProvider();
    }


    @Override
    protected void reponseGet(final ICmd cmd) {
        ITargetAction.ISoundsettingAction tSoundsettingMgr = getTargetMgr();
        ITarget.TSoundsetting infos = tSoundsettingMgr.getSoundsetting();
        responseGet(cmd, getTargetType(), infos);
    }

    @Override
    protected void reponseSet(ICmd cmd, QueryElement qe, Action action) throws Exception {

        ITargetAction.ISoundsettingAction tSoundsettingMgr = getTargetMgr();
        // Only the first target is read, and it may be null.
        ITarget.TSoundsetting item = (ITarget.TSoundsetting) qe.getFirstTarget();
        switch (action) {

            case update:
                // A null target is skipped without error.
                if (item != null) {
                    tSoundsettingMgr.setSoundsetting(item);
                }
                break;

        }
        // Success is written for every action, including a skipped update and actions that change
        // nothing.
        responseSetSuccess(cmd, getTargetType());
    }

}
