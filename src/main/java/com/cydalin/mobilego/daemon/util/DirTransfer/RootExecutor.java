/*
 * Runs shell commands as root by finding an su binary at one of four fixed paths and writing
 * command lines to its standard input. Instance methods share one long-lived su process, started
 * in the constructor and reused by runCommand; when it is missing, or a write to it fails,
 * reinitSuExc starts a new one and sends the command there. The static InNewSu methods instead
 * start a separate su for each command, add exit and wait for it to end. Paths, owners and modes
 * are single-quoted before being joined into chmod and chown lines, and the recursive variants can
 * go through a busybox copy that findBusybox first makes executable.
 */
package com.cydalin.mobilego.daemon.util.DirTransfer;

import android.os.SystemClock;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class RootExecutor
{
  static String CHMOD_662 = "chmod 662 ";
  static String CHMOD_644 = "chmod 644 ";
  static String CHMOD_666 = "chmod 666 ";
  static String CHMOD_755 = "chmod 755 ";
  static String CHMOD_777 = "chmod 777 ";
  static final String BUSYBOX_LOC = "/data/local/tmp/busybox";
  static String TAG = "RootExecutor";
  /**
   * getSu checks these in order, and the first file that exists wins.
   */
  private static String[] SU_CANDIDATE_PATHS = { 
    "/system/bin/su", 
    "/system/xbin/su", 
    "/system/bin/su8",
    "/system/xbin/su8" };

  /**
   * Static, so one flag serves all instances; only askForSuPermission sets it, and it stays false
   * until that method has run.
   */
  private static boolean suPermissionAcquired = false;
  /**
   * The shared shell and its stdin. Both are null when no shell exists, and they are always set
   * and cleared together.
   */
  private volatile Process suProcess;
  private volatile DataOutputStream suConsole;

  /**
   * Returns the first candidate that exists, or "" when none does; every caller tests for "" to
   * detect a missing su.
   */
  public static String getSu()
  {
    for (String path : SU_CANDIDATE_PATHS) {
      File file = new File(path);
      if (file.exists()) {
        return path;
      }
    }
    return "";
  }

  /**
   * If no su exists, initSu leaves both fields null, and runCommand then returns -1 before it uses
   * them.
   */
  public RootExecutor() {
    initSu(getSu());
  }

  /**
   * Returns -1 when no su exists and 0 otherwise. A 0 only means the line was handed to a shell,
   * because the shell's output and exit status are never read.
   */
  public int runCommand(String cmd)
  {
    String suPath = getSu();
    if ("".equals(suPath)) {
      Log.d(TAG, " find no su !");
      return -1;
    }

    if (this.suConsole == null) {
      // no shell: it did not start, or exitSuProcess ended it
      reinitSuExc(suPath, cmd);
      return 0;
    }
    try
    {
      // Locking the stream keeps the command bytes and the newline of concurrent callers from
      // interleaving.
      synchronized (this.suConsole) {
        this.suConsole.write(cmd.getBytes());
        this.suConsole.writeBytes("\n");
      }
    } catch (IOException e) {
      e.printStackTrace();

      // The broken shell is dropped and both fields are nulled, so that reinitSuExc's null check
      // lets it start a replacement and send cmd again.
      this.suProcess.destroy();
      this.suProcess = null;
      this.suConsole = null;
      Log.d(TAG, " reinit su-- and excute : " + cmd);
      reinitSuExc(suPath, cmd);
    }
    return 0;
  }

  /**
   * Returns 0 once the separate su has exited, -1 without su, -2 on IOException and -3 when
   * interrupted. The command's exit status is not checked.
   */
  public static int runCommandInNewSu(String cmd)
  {
    String suPath = getSu();
    if ("".equals(suPath))
    {
      return -1;
    }

    try
    {
      long startTime = System.currentTimeMillis();
      Log.d(TAG, "start new su and run : " + cmd);
      Process suProcess = Runtime.getRuntime().exec(suPath);
      DataOutputStream suConsole = new DataOutputStream(suProcess.getOutputStream());
      suConsole.write(cmd.getBytes());
      suConsole.writeBytes("\n");
      suConsole.writeBytes("exit\n");

      // The exit line written above lets this wait end, so the call blocks, and the logged time
      // covers su start-up plus the command.
      suProcess.waitFor();
      Log.d(TAG, "done : " + cmd + " " + (System.currentTimeMillis() - startTime));
      return 0;
    } catch (IOException e) {
      e.printStackTrace();
      return -2;
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    return -3;
  }

  /**
   * On failure both fields stay null, which runCommand treats as having no shell.
   */
  private void initSu(String sPath)
  {
    Log.d(TAG, "init Su");
    try {
      
      this.suProcess = Runtime.getRuntime().exec(sPath);
      this.suConsole = new DataOutputStream(this.suProcess.getOutputStream());
      
    } catch (IOException | IllegalArgumentException e) {
      // IllegalArgumentException: no su, and exec("") refuses the empty command
      e.printStackTrace();
    }
  }

  /**
   * Does nothing while a shell exists. Only when there is none (runCommand cleared it after a failed
   * write, or it never started or was exited) does this start a new shell and send cmd.
   */
  private void reinitSuExc(String suPath, String cmd)
  {
    if (this.suProcess != null)
      return;
    if (this.suProcess == null)
      try {
        Log.d(TAG, "Create new su and run cmd : " + cmd);
        this.suProcess = Runtime.getRuntime().exec(suPath);
        this.suConsole = new DataOutputStream(
          this.suProcess.getOutputStream());
        this.suConsole.write(cmd.getBytes());
        this.suConsole.writeBytes("\n");
      } catch (IOException e) {
        e.printStackTrace();
      }
  }

  public void chmod644(String sPath)
  {
    sPath = processPath(sPath);
    String cmd = CHMOD_644 + sPath;
    runCommand(cmd);
  }

  public static void chmod644InNewSu(String sPath)
  {
    sPath = processPath(sPath);
    String cmd = CHMOD_644 + sPath;
    runCommandInNewSu(cmd);
  }

  public void chmod666(String sPath)
  {
    sPath = processPath(sPath);
    String cmd = CHMOD_666 + sPath;
    runCommand(cmd);
  }

  public final void chmod755(String sPath)
  {
    sPath = processPath(sPath);
    String cmd = CHMOD_755 + sPath;
    runCommand(cmd);
  }

  public final void chmod777(String sPath)
  {
    sPath = processPath(sPath);
    String cmd = CHMOD_777 + sPath;
    runCommand(cmd);
  }

  public static final void chmod777InNewSu(String sPath)
  {
    sPath = processPath(sPath);
    String cmd = CHMOD_777 + sPath;
    runCommandInNewSu(cmd);
  }

  /**
   * Quotes the path so that spaces and shell metacharacters reach the command literally.
   */
  public static final String processPath(String path)
  {
    return quoteArg(path);
  }

  private static String quoteArg(String arg)
  {
    // Each embedded quote closes the quoted run, adds an escaped quote and reopens the run: a'b
    // becomes 'a'\''b'.
    return "'" + arg.replace("'", "'\\''") + "'";
  }

  /**
   * Starts su and exits it at once to obtain root access up front. The flag becomes true whenever
   * exec and waitFor finish without an exception, whatever su's exit status is.
   */
  public static void askForSuPermission()
  {
    String suPath = getSu();
    if ("".equals(suPath)) {
      Log.d(TAG, " No su !!!");
      return;
    }
    Log.d(TAG, " su path : " + suPath);
    Log.d(TAG, "askForSuPermission: ---begin---");

    Process p = null;
    try {
      p = Runtime.getRuntime().exec(suPath);
      DataOutputStream dos = new DataOutputStream(p.getOutputStream());
      dos.writeBytes("exit\n");
      p.waitFor();
      suPermissionAcquired = true;
    } catch (IOException e) {
      suPermissionAcquired = false;
      e.printStackTrace();
    } catch (InterruptedException e) {
      suPermissionAcquired = false;
      e.printStackTrace();
    }
    Log.d(TAG, "askForSuPermission: ---done---");
  }

  /**
   * Sends exit and blocks until the shared shell ends, then clears both fields so that the next
   * runCommand starts a new shell through reinitSuExc. If an exception occurs, the fields keep
   * their values.
   */
  public synchronized void exitSuProcess()
  {
    if ((this.suProcess == null) || (this.suConsole == null)) {
      return;
    }
    try {
      this.suConsole.writeBytes("exit\n");
      this.suProcess.waitFor();
      this.suProcess = null;
      this.suConsole = null;
    } catch (IOException e) {
      e.printStackTrace();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  public static void setOwnerInNewSu(String path, String owner)
  {
    // The owner serves as both user and group, so owner app gives chown 'app:app' followed by the
    // quoted path.
    runCommandInNewSu("chown " + quoteArg(owner + ":" + owner) + " " + processPath(path));
  }

  public void setOwner(String path, String owner)
  {
    runCommand("chown " + quoteArg(owner + ":" + owner) + " " + processPath(path));
  }

  public void cleanDir(String dir)
  {
    runCommand("rm -r " + processPath(dir) + "/*");
  }

  public static boolean hasSuPemission()
  {
    return suPermissionAcquired;
  }

  /**
   * Runs only when findBusybox succeeds; otherwise it just logs, and the caller gets no result
   * either way.
   */
  public void chownR(String path, String owner)
  {
    if (findBusybox()) {
      String cmd = "/data/local/tmp/busybox chown -R " + quoteArg(owner + ":" + owner) + " " + processPath(path);
      Log.d(TAG, cmd);
      runCommand(cmd);
    }
    else
      Log.d(TAG, " can't use busybox");
  }

  /**
   * The same recursive chown as chownR, but it uses the shell's own chown and skips the busybox
   * check.
   */
  public void chownR_sh(String path, String owner)
  {
    String cmd = "chown -R " + quoteArg(owner + ":" + owner) + " " + processPath(path);
    Log.d(TAG, cmd);
    runCommand(cmd);
  }

  public void chmodR(String path, String mode)
  {
    if (findBusybox()) {
      String cmd = "/data/local/tmp/busybox chmod -R " + quoteArg(mode) + " " + processPath(path);
      Log.d(TAG, cmd);
      runCommand(cmd);
    }
    else
      Log.d(TAG, " can't use busybox");
  }

  public void chmodR_sh(String path, String mode)
  {
    String cmd = "chmod -R " + quoteArg(mode) + " " + processPath(path);
    runCommand(cmd);
  }

  /**
   * Tries up to three times to make the busybox copy executable with chmod 777 through the shared
   * shell. It sleeps 100, 200 and then 300 ms between attempts, because runCommand returns before
   * the shell has run the chmod.
   */
  public boolean findBusybox()
  {
    File busybox = new File("/data/local/tmp/busybox");
    if (!busybox.exists()) {
      Log.d(TAG, "no find /data/local/tmp/busybox");
      return false;
    }

    int tiems = 0;
    while ((!busybox.canExecute()) && (tiems < 3)) {
      tiems++;
      chmod777("/data/local/tmp/busybox");
      SystemClock.sleep(tiems * 100);
    }

    if (!busybox.canExecute()) {
      return false;
    }
    return true;
  }

  /**
   * Runs cmd itself as a process and also writes cmd and exit to its stdin. After the process
   * ends, it returns false if any byte appears on stderr or any exception occurs, and true
   * otherwise. Reading at most 10 bytes is enough to tell whether stderr was empty.
   */
  public static boolean testCommand(String cmd)
  {
    try {
      Log.d(TAG, "testCommand " + cmd);
      Process p = Runtime.getRuntime().exec(cmd);
      DataOutputStream dos = new DataOutputStream(p.getOutputStream());
      InputStream errorIn = p.getErrorStream();
      dos.write(cmd.getBytes());
      dos.writeBytes("\n");
      dos.writeBytes("exit\n");
      p.waitFor();
      int err = errorIn.read(new byte[10]);
      if (err != -1) {
        Log.d(TAG, "testCommand get err info");
        return false;
      }
      return true;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    return false;
  }
}
