/*
 * Serves filestream commands that name a file target, moving byte ranges of a bound file through a
 * FileOffsetChannel, one channel per port. Bind records the file with the provider and initializes
 * the channel on the requested port. Read and write look up the bound entry by file id, take its
 * port and channel, and hand the work to a daemon thread. That thread replies with the byte count,
 * streams the data through the channel and copies length, byte count and position back into the
 * bound entry. Unbind closes the channel unless it is reading or writing, then closes the file.
 * Channels are created lazily and reused across commands.
 */
package com.cydalin.mobilego.daemon.cmd.target;

import android.content.Context;

import com.cydalin.mobilego.daemon.cmd.impl.Action;
import com.cydalin.mobilego.daemon.cmd.impl.ExeActionElement;
import com.cydalin.mobilego.daemon.cmd.impl.ICmd;
import com.cydalin.mobilego.daemon.cmd.impl.QueryElement;
import com.cydalin.mobilego.daemon.connection.FileOffsetChannel;
import com.cydalin.mobilego.daemon.target.IFile;
import com.cydalin.mobilego.daemon.target.ITargetAction;
import com.cydalin.mobilego.daemon.util.TLog;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * FileOffset命令管理类
 *
 */
public class FileOffsetCmdManager extends TargetCmdManager 
{
	/**
	 * Stays null until the first getFileChannel call; maps each port number to its channel.
	 */
	private Hashtable<Integer,FileOffsetChannel>  fileChannels;
	
	/**
	 * 构造函数
	 */
	public FileOffsetCmdManager(Context ctx)
	{
		super(ctx);
	}

	protected TargetType getTargetType() 
	{
		return TargetType.filestream;
	}

	/**
	 * Takes only the filestream commands with a filestream child; FileStreamCmdManager serves
	 * those without one.
	 */
	@Override
	public boolean listen(ICmd cmd)
	{
		// The instanceof test comes first, so the cast runs only on a QueryElement.
		return cmd.getNS() instanceof QueryElement && ((QueryElement) cmd.getNS()).getFirstTarget() != null
				&& super.listen(cmd);
	}
	
	/**
	 * 获取指定类型命令处理句柄的对象定义	
	 * @return TargetActionMgr
	 */
	private ITargetAction.IFileOffsetAction getTargetMgr() 
	{
		return targetProvider.getFileOffsetProvider();
	}
	

	protected void reponseGet(ICmd tmpCmd) throws Exception 
	{
		ITargetAction.IFileOffsetAction mgr = getTargetMgr();
		QueryElement query  = (QueryElement)tmpCmd.getNS();
		// The action comes from the ExeActionElement of the query, and the first target is cast to
		// IFile for every case.
		ExeActionElement exeActionElement = query.getExeActionElement();
		Action exeAction = exeActionElement.getExeAction();
		IFile file = (IFile)query.getFirstTarget();
		switch (exeAction) 
		{
		// A null property means the file is not there, and an exception is thrown instead of a
		// reply.
		case prop:
			IFile ff = mgr.getProperty(file);
			if (ff != null)
			{	
				responseGet(tmpCmd, getTargetType(), ff);
			} 
			else
			{
				throw new UnsupportedOperationException("file isn't exist");
			}		
			break;		
		case length:
			long rl = mgr.getFileLength(file);				
			responseLength(tmpCmd, getTargetType(), rl);
			break;
		case read:
			// Read and write act only for a file id already bound; an unknown id is answered with an
			// error. The port and channel are taken from the bound entry.
			if(mgr.getIdFileHash().containsKey(file.getId())){
				file.setPort(mgr.getFilePort(file));
				file.setFileChannel(mgr.getIdFileHash().get(file.getId()).getFileChannel());
				operateFileOffsetChannelFile(exeAction,tmpCmd,file);				
			}
			else
			{
				throw new UnsupportedOperationException("file isn't bound");
			}
			break;
		// Any other action returns without writing a reply here.
		default:
			break;
		}
	}

	protected void reponseSet(ICmd tmpCmd,QueryElement query,Action exeAction) throws Exception
	{	
		ExeActionElement exeActionElement = query.getExeActionElement();
		ITargetAction.IFileOffsetAction mgr = getTargetMgr();		
		IFile file  = (IFile)query.getFirstTarget();
		switch(exeAction)
		{
		case bind:
			// The port is set on the file before bindFile so the provider records it; the channel
			// is initialized even when bindFile returns null, before that case throws.
			int port =exeActionElement.getPort();
			file.setPort(port);				
			IFile ord = mgr.bindFile(file);
			initFileChannel(port);	
			if (ord != null)
			{				
				responseGet(tmpCmd, getTargetType(), ord);
			}
			else
			{
				throw new UnsupportedOperationException("file isn't exist");
			}	
			break;					
		case unbind:
			// closeFileChannel throws while the channel is reading or writing, and then
			// mgr.closeFile and the success reply are not reached.
			closeFileChannel(mgr.getFilePort(file));
			mgr.closeFile(file);
			responseSetSuccess(tmpCmd, getTargetType());
			break;
		case write:
			// Same rule as read: only a bound id proceeds, using the port and channel of the bound
			// entry.
			if(mgr.getIdFileHash().containsKey(file.getId())){
				file.setPort(mgr.getFilePort(file));
				file.setFileChannel(mgr.getIdFileHash().get(file.getId()).getFileChannel());
				operateFileOffsetChannelFile(exeAction,tmpCmd,file);				
			}
			else
			{
				throw new UnsupportedOperationException("file isn't bound");
			}
			break;
		case seek:
			// The file that setSeek returns is sent back as is.
			IFile f = mgr.setSeek(file);
			responseGet(tmpCmd, getTargetType(), f);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 初始化channel，取消和打开端口用
	 * @param int port 端口号
	 * @return void 
	 * @exception IOException
	 */
	private void initFileChannel(int port) throws IOException
	{
		// initPort runs on the channel already stored for this port, or on a new one that
		// getFileChannel creates and stores.
		FileOffsetChannel fc = getFileChannel(port);
		if (fc == null)
			return;
		fc.initPort();
	}
	
	/**
	 * 关闭channel
	 * @param int port 端口号
	 * @return void 
	 * @exception IOException
	 */
	private void closeFileChannel(int port) throws IOException
	{
		// A missing map or an unknown port does nothing; a closed channel stays in fileChannels,
		// so a later bind on that port calls initPort on the same instance.
		if(fileChannels != null)
		{
			FileOffsetChannel fileChannel = fileChannels.get(port);
			if(fileChannel != null)
			{
				if (fileChannel.isRead() || fileChannel.isWrite())
					throw new UnsupportedOperationException("port is working\u00b0\u00a3");
				fileChannel.close();
			}
		}
	}
	

	/**
	 * Returns the stored channel for the port, or creates, stores and returns one. For example,
	 * the first call for port 5000 creates the map and the channel, and the second call returns
	 * that same channel.
	 */
	public FileOffsetChannel getFileChannel(int port)
	{
		FileOffsetChannel fileChannel = null;
		if(fileChannels != null)
		{
			fileChannel = fileChannels.get(port);
			if(fileChannel != null)
				return fileChannel;
		}
		else 
		{
			fileChannels = new Hashtable<Integer,FileOffsetChannel>();
		}
		fileChannel = new FileOffsetChannel(port);
		fileChannels.put(port, fileChannel);
		return fileChannel;
	}
	
	
	/**
	 * The transfer runs on a daemon thread named "fileChannel"; the command thread returns at
	 * once, and the worker writes the reply.
	 */
	private void operateFileOffsetChannelFile(Action action,ICmd cmd,IFile file) throws Exception
	{
		FileOffsetChannel fc = getFileChannel(file.getPort());
		TLog.v("FileCmdManager:operateFileChannelFile, create a thread to read.");
		FcRunnable rr = new FcRunnable();
		rr.channel = fc;
		rr.action = action;
		rr.cmd = cmd;
		rr.file = file;		    
		Thread tt = new Thread(rr,"fileChannel");
		tt.setDaemon(true);
		tt.start();
	}
	
	private class FcRunnable implements Runnable
	{
		private FileOffsetChannel channel;
		private IFile file;
		private Action action;
		private ICmd cmd ;
		public void run() 
		{
			try
			{
				if (action==Action.write)
				{
					// Waits while the channel is still writing: eight 1-second sleeps, then the
					// ninth check raises i to 9 and throws. Interrupts are ignored.
					int i = 0;
					//文件正在写入，循环等待文件写入完毕，最多等待8秒
					while(channel.isWrite())
					{
						if (++i>8)
							throw new UnsupportedOperationException("port is writeing\u00b0\u00a3");
						try{Thread.sleep(1000); }catch (InterruptedException e) {};
					}	
				}
				// The count reply and the transfer below both wait until startAccept returns.
				channel.startAccept();
				TLog.v("FileCmdManager::FcRunnable accetpt a socket.");
				switch(action)
				{
				case read:	
					File f1 = getTargetMgr().getIdFileHash().get(file.getId()).getFileHandle();
					file.setFileHandle(f1);
					long fileLength = f1.length();
					// An empty file answers a count of 0 and nothing is read.
					if(fileLength>0){
						long readLenth ;
						long bytecount = Long.valueOf(file.getByteCount());
						long position = Long.valueOf(file.getPosition());
						// The count is clamped to the bytes left after position. With a length of
						// 100, a position of 80 and a byte count of 50, the reply is 20; with a
						// position of 0, it is 50. The count is sent before any data.
						if(position+bytecount>fileLength){
							readLenth = fileLength-position;
							responseCount(cmd,getTargetType(),null,readLenth);
						}else{
							readLenth = bytecount;
							responseCount(cmd,getTargetType(),null,readLenth);
						}
					}else{
						responseCount(cmd,getTargetType(),null,0);
						break;
					}	
					// After the read, the length, byte count and position on the file are copied
					// into the bound entry so later commands see them.
					channel.readFile(file,fileLength);
					getTargetMgr().getIdFileHash().get(file.getId()).setLength(Long.valueOf(file.getLength()));
					getTargetMgr().getIdFileHash().get(file.getId()).setByteCount(file.getByteCount());
					getTargetMgr().getIdFileHash().get(file.getId()).setPosition(file.getPosition());
					break;

				case write:
					File f2 = getTargetMgr().getIdFileHash().get(file.getId()).getFileHandle();
					file.setFileHandle(f2);
					// A write replies with the requested byte count unchanged, sent before
					// writeFile runs.
					long writeLenth = Long.valueOf(file.getByteCount());
					responseCount(cmd,getTargetType(),null,writeLenth);
					channel.writeFile(file);
					getTargetMgr().getIdFileHash().get(file.getId()).setLength(Long.valueOf(file.getLength()));
					getTargetMgr().getIdFileHash().get(file.getId()).setByteCount(file.getByteCount());
					getTargetMgr().getIdFileHash().get(file.getId()).setPosition(file.getPosition());
					break;
				default:
					break;
				}
			}
			catch (Exception e)
			{
				// Any failure, including the busy-write timeout, is reported against this command
				// rather than thrown from the thread.
				getCmdManager().reportException(cmd, e);
			}
		}
	}
	
	/**
	 * A negative count sends the response with a null element instead of a count.
	 */
	private void responseCount(ICmd cmd, TargetType target,String param, long count)
	{	
		ExeActionElement res = null;
		if (count >= 0)
		{
			res = new ExeActionElement();
			res.setCount(String.valueOf(count));
		}
		getCmdManager().writerResponse(cmd, target,param, res, null);
	}
	
}
