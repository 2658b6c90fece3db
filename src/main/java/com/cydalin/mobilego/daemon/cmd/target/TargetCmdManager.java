/*
 * Base for per-target command handlers. listen accepts a command only when its namespace's target
 * type equals the subclass's getTargetType. It then sends get, chat and notify commands to
 * reponseGet, and set commands to reponseSet with the query and its action. setCmdManager must run
 * before any command arrives, because it supplies the manager that writes replies and the provider
 * the subclasses read. CutListener and IQCutParam split a large result into batches, and each
 * batch reply carries its position packed into the ind string.
 */
package com.cydalin.mobilego.daemon.cmd.target;

import android.content.Context;

import com.cydalin.mobilego.daemon.cmd.CmdManager;
import com.cydalin.mobilego.daemon.cmd.impl.Action;
import com.cydalin.mobilego.daemon.cmd.impl.CmdType;
import com.cydalin.mobilego.daemon.cmd.impl.ExeActionElement;
import com.cydalin.mobilego.daemon.cmd.impl.ICmd;
import com.cydalin.mobilego.daemon.cmd.impl.ICmdListener;
import com.cydalin.mobilego.daemon.cmd.impl.NSElement;
import com.cydalin.mobilego.daemon.cmd.impl.QueryElement;
import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.ITargetAction;
import com.cydalin.mobilego.daemon.target.android.struct.ITargetProvider;

public abstract class TargetCmdManager implements ICmdListener, ITargetAction{
	protected CmdManager cmdManager;
	protected Context context;
	protected ITargetProvider targetProvider;

	public TargetCmdManager(Context context) {
		this.context = context;
	}
	public CmdManager getCmdManager() {
		return cmdManager;
	}

	@Override
	public void setCmdManager(CmdManager manager) {
		this.cmdManager = manager;
		// The provider comes from the manager here, so targetProvider is null until this runs and
		// again after close.
		this.targetProvider = manager.targetProvider();
	}

	@Override
	public boolean listen(ICmd cmd) {
		NSElement nsElement = cmd.getNS();
		// False means this handler did not take the command. Once the type matches, true is
		// returned even when the command type is ignored or a handler throws, because the catch
		// below reports the failure instead of letting it out.
		if (!canResolve(nsElement.getTargetType()))
			return false;

		try {
			CmdType cmdType = cmd.getType();
			switch (cmdType) {
			case get:
			case chat:
			case notify:
				reponseGet(cmd);
				break;
			case set:
				// A set command's namespace must be a QueryElement. Otherwise the
				// ClassCastException is reported like any other handler failure.
				QueryElement queryElement = (QueryElement) nsElement;
				Action action = queryElement.getExeAction();
				reponseSet(cmd, queryElement, action);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			cmdManager.reportException(cmd, e);
		}
		return true;
	}

	@Override
	public void close() {
		if (this.targetProvider != null) {
			this.targetProvider = null;
		}
	}

	protected boolean canResolve(TargetType type) {
		return type == getTargetType();
	}

	protected abstract TargetType getTargetType();

	/**
	 * Success replies and empty get replies both leave the ind, action element and targets null,
	 * so they produce the same bare response.
	 */
	protected void responseSetSuccess(ICmd cmd, TargetType type) {
		cmdManager.writerResponse(cmd, type, null, null, null);
	}

	protected void responseGetEmpty(ICmd cmd, TargetType type) {
		cmdManager.writerResponse(cmd, type, null, null, null);
	}

	protected abstract void reponseGet(ICmd cmd) throws Exception;

	protected abstract void reponseSet(ICmd cmd, QueryElement queryElement,
			Action action) throws Exception;

	protected void responseGet(ICmd cmd, TargetType type, ITarget target) {
		cmdManager.writerResponse(cmd, type, null, null, new ITarget[] { target });
	}

	protected void responseGet(ICmd cmd, TargetType type, ITarget[] targets) {
		cmdManager.writerResponse(cmd, type, null, null, targets);
	}

	protected void responseGet(ICmd cmd, TargetType type, String ind,
			ITarget[] targets) {
		cmdManager.writerResponse(cmd, type, ind, null, targets);
	}

	protected void responseLength(ICmd cmd, TargetType type, long length) {
		responseLength(cmd, type, length, -1);
	}

	protected void responseLength(ICmd cmd, TargetType type, long length,
			long size) {
		ExeActionElement exeEle = new ExeActionElement();
		exeEle.setLength(String.valueOf(length));
		if (size >= 0)
			exeEle.setSize(String.valueOf(size));

		cmdManager.writerResponse(cmd, type, null, exeEle, null);
	}

	protected class CutListener implements ICutListener {
		private ICmd cmd;
		private IQCutParam param;
		public boolean limitMaxTimeCount;

		public CutListener(ICmd cmd, IQCutParam param) {
			this.cmd = cmd;
			this.param = param;
			this.limitMaxTimeCount = true;
		}

		@Override
		public int getOneMax() {
			return this.param.oneCount;
		}

		@Override
		public int getTimeCount(int size) {
			int oneCount = this.param.oneCount;
			// Number of batches at the requested size: 1000 items at 100 each gives 10. A positive
			// requested timeCount smaller than that, say 4, replaces it.
			int timeCount = (int) Math.ceil((double) size / (double) oneCount);
			int tt1 = this.param.timeCount;
			if (tt1 > 0 && tt1 < timeCount) {
				timeCount = tt1;
			}

			// Example: 200000 items at 1 each would need 200000 batches, which exceeds 65535. The
			// count becomes 65535 and oneCount becomes ceil(200000 / 65535) = 4. Totals above
			// MaxAllCount, 65535 * 255, are never clamped.
			if (size <= this.param.MaxAllCount() && limitMaxTimeCount
					&& timeCount > this.param.MaxTimeCount()) {
				// 将分次的数量控制在MaxTimeCount()之内
				timeCount = this.param.MaxTimeCount();
				this.param.oneCount = (int) Math.ceil((double) size / (double) timeCount);
			}

			// 重新确定总数量
			this.param.allCount = size;
			return timeCount;
		}

		@Override
		public void responseSubGet(int timeIndex, int timeCount,
				ITarget[] targets) {
			// These writes overwrite the shared param. After a batch is sent, getOneMax reports
			// that batch's actual length rather than the requested size.
			this.param.timeIndex = timeIndex;
			this.param.timeCount = timeCount;
			this.param.oneCount = targets == null ? 0 : targets.length;
			String ind = this.param.toParam();
			responseGet(this.cmd, getTargetType(), ind, targets);
		}

		@Override
		public void responseErrorException(int errorCode) {
			// The message text comes from the file provider, so this needs targetProvider to still
			// be set, meaning close has not yet been called.
			cmdManager
					.reportErrorException(
							cmd,
							errorCode,
							targetProvider.getFileProvider().getErrorMsg(
									errorCode));
		}
	}

	/**
	 * <pre>
	 * 通过Ind来表达分次传输的参数,从低位到高位为
	 *  0-7位 每一次的数量:最大为255
	 *  8-12位 分次次数:最大为31
	 *  13-17位 当前分次序号:最大为31
	 *  18-31位 总数量
	 * 超出范围时使用十六进制的 "总数量|序号|次数|每次数量" 格式
	 * </pre>
	 */
	protected static class IQCutParam {
		public int allCount;
		public int timeCount;
		public int timeIndex;
		public int oneCount;

		public IQCutParam() {
		}

		private void init(int tt) {
			// The mask also removes the sign bits that the arithmetic shift copies in when bit 31
			// is set.
			allCount = (tt >> 18) & 0x00003FFF;
			timeIndex = (tt >> 13) & 0x0000001F;
			timeCount = (tt >> 8) & 0x0000001F;
			oneCount = tt & 0x000000FF;
		}

		public int MaxAllCount() {
			return MaxTimeCount() * 255;
		}

		public int MaxTimeCount() {
			return 65535;
		}

		public int getOneMax() {
			return this.oneCount;
		}

		public String toParam() {
			// Example: allCount 100, timeIndex 2, timeCount 4 and oneCount 25 pack to 0x1904419,
			// giving "1904419". With allCount 20000, which exceeds 0x3FFF, the values 20000, 0, 5
			// and 255 give "4e20|0|5|ff".
			if (allCount <= 0x3FFF && timeCount <= 31 && oneCount <= 255) {
				int tt = ((allCount & 0x00003FFF) << 18)
						+ ((timeIndex & 0x0000001F) << 13)
						+ ((timeCount & 0x0000001F) << 8) + (oneCount & 0xFF);
				return Integer.toHexString(tt);
			}
			return String.format("%x|%x|%x|%x", allCount, timeIndex, timeCount,
					oneCount);
		}

		protected static IQCutParam fromParam(String ind) {
			// The text form is read from the right: oneCount, then timeCount, timeIndex and
			// allCount. Fields that are missing or fail to parse stay 0, and fields left of the
			// fourth are ignored. A null ind throws NullPointerException here.
			if (ind.lastIndexOf('|') >= 0) {
				String[] ways = ind.split("\\|");
				int count = ways.length;
				IQCutParam parameter = new IQCutParam();
				for (int i = 0; i < count; i++) {
					try {
						int tt = Integer.parseInt(ways[count - 1 - i], 16);
						switch (i) {
						case 0:
							parameter.oneCount = tt;
							break;
						case 1:
							parameter.timeCount = tt;
							break;
						case 2:
							parameter.timeIndex = tt;
							break;
						case 3:
							parameter.allCount = tt;
							break;
						}
					} catch (Exception ex) {
					}
				}
				return parameter;
			} else {
				try {
					// eight digits from a total of 8192 or more set the top bit
					int tt = (int) Long.parseLong(ind, 16);
					IQCutParam parameter = new IQCutParam();
					parameter.init(tt);
					return parameter;
				} catch (NumberFormatException e) {
					// Text that is not a hex number fitting in a long gives null instead of a
					// parameter object.
					return null;
				}
			}
		}
	}
}
