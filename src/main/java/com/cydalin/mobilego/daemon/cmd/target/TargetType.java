/*
 * Kinds of data a command can target. Each TargetCmdManager subclass returns one from
 * getTargetType and handles only commands whose namespace carries that value.
 */
package com.cydalin.mobilego.daemon.cmd.target;

public enum TargetType {
	daemon, daemonroot, deviceinfo, storageinfo, battery, screen, packageadd, packageremove, statistics, // 守护动作

	contact, contactgroup, account, sms, thread, playlist, // 联系人、短信

	calendar, event, // 日历

	calllog, // 通话记录

	notify, notifyservice, call, // 通知、通话

	audio, video, image, installedappinfo, file, filestream, // 文件

	wallpaper, soundsetting, // 壁纸、声音配置

	mediascanner, datamember,

	ftp, pcinfo, confirmonphone,

	mobilegoime, mobilegoime_usestatus,

	bookmark,

	alarmclock, // 闹钟

	blocked, mirror, location, // 卫星定位
}
