/*
 * Handles datamember commands for local backup and restore. A get either streams a backup of one
 * member through a CutListener, when the query carries a param whose oneMax is positive, or sends
 * back the member the provider finds. A set restores each target in turn and replies with the ids
 * of the restored members. Every get that finds or produces nothing ends in an
 * UnsupportedOperationException.
 */
package com.cydalin.mobilego.daemon.cmd.target;

import android.content.Context;

import com.cydalin.mobilego.daemon.cmd.impl.Action;
import com.cydalin.mobilego.daemon.cmd.impl.ICmd;
import com.cydalin.mobilego.daemon.cmd.impl.QueryElement;
import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.ITargetAction;

import java.util.ArrayList;

/**
 * 本地备份还原命令管理类
 *
 */
public class DataMemberCmdManager extends TargetCmdManager {

	/**
	 * 构造函数
	 * @param ctx 上下文
	 */
	public DataMemberCmdManager(Context ctx) {
		super(ctx);
	}

	/**
	 * 获取目标类型
	 * @return TargetType
	 */
	protected TargetType getTargetType() {
		return TargetType.datamember;
	}

	/**
	 * 获取目标管理句柄
	 * @return TargetMgr
	 */
	private ITargetAction.IDataMemberAction getTargetMgr() {
		return targetProvider.getDataMemberProvider();
	}

	/**
	 * 请求获取目标数据
	 */
	protected void reponseGet(ICmd tmpCmd) throws Exception {
		// Only the first target of the query is used; if it is null, the code falls through to the
		// "get nothing" exception.
		QueryElement query = (QueryElement) tmpCmd.getNS();
		ITarget.TDataMember one = (ITarget.TDataMember) query.getFirstTarget();
		if (one != null) {
			ITargetAction.IDataMemberAction mgr = getTargetMgr();
			final String param = query.getParam();
			if (param != null) {
				// With a param, the reply is produced by backupMember through the listener, not by
				// responseGet here; a oneMax of 0 or less, or a backupMember that returns false,
				// ends in the exception below.
				IQCutParam qParam = IQCutParam.fromParam(param);
				if (qParam.getOneMax() > 0) {
					CutListener l = new CutListener(tmpCmd, qParam);
					l.limitMaxTimeCount = false;
					if (mgr.backupMember(one, l)) {
						return;
					}
				}
			} else {
				// Without a param, the member that getOne returns is sent back; a null result
				// leads to the exception.
				ITarget.TDataMember me = mgr.getOne(one);
				if (me != null) {
					responseGet(tmpCmd, getTargetType(), me);
					return;
				}
			}
		}
		throw new UnsupportedOperationException("get nothing");	
	}

	/**
	 * 请求设置数据
	 */
	protected void reponseSet(ICmd tmpCmd,QueryElement query,Action exeAction) throws Exception {
		ITarget[] many = query.getTargets();	
		if (many != null && many.length > 0) {
			ArrayList<ITarget> results = new ArrayList<ITarget>(many.length);
			ITargetAction.IDataMemberAction mgr = getTargetMgr();
			for (int i = 0, j = many.length; i < j; i++) {
				ITarget.TDataMember one = (ITarget.TDataMember) many[i];			
				// Each target is restored first, then its cloneIds copy is queued for the reply;
				// clones that come back null are left out.
				mgr.restoreMember(one);
				ITarget.TDataMember me = one.cloneIds();
				if (me != null)	
					results.add(me);
			}
			// If every clone was null, a null array is sent rather than an empty one.
			ITarget.TDataMember[] result = results.size() > 0 ? results.toArray(new ITarget.TDataMember[0]) : null;
			responseGet(tmpCmd, getTargetType(), result);
		} else {
			throw new UnsupportedOperationException("set nothing");	
		}
	}
}
