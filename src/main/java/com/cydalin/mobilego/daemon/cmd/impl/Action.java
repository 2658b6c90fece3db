/*
 * Names the actions a cmd can carry. ExeActionElement.getExeAction turns its raw string into a
 * constant with valueOf, so a name matches only when spelled exactly as declared, and any other
 * string gives null.
 */
package com.cydalin.mobilego.daemon.cmd.impl;

/********************************************************
 * The action on the element
 *
 */
public enum Action {
	/*ft action name*/ 
	all, 
	added, 
	answering, 
	removed, 
	updated, 
	lowbattery,
	prop,
	searchprop,
	exist,
	remove,
	add,
	batch,
	rename,
	/*common action*/
	del,
	dir,
	search,
	/**
	 * ExeActionElement.getOperation accepts only this constant and write, matching their names
	 * without regard to case.
	 */
	read,
	write,
	copy,
	updateid,
	move,
	update,
	revert,
	wipedata,
	stopwipedata,
	create,
	receivefile,
	receivefiledone,
	/*tc action_name*/
	terminate,
	hangup,
	dial,
	kill,
	/*other action_name*/
	app2sd,
	seek,
	maclength,
	length,
	root,
	screen,
	thumbnail,
	smsapp,
	runningapp,
	bootapp,
	cacheapp,
	process,
	killprocess,
	browser,
	browserhistory,
	mmspart,
	clearappdata,
	insertmmspart,
	screenshot,
	isrunning,
	appjump,
	/*reflection action*/
	bind,
	unbind,
	sync,
	md5,
	bindmms,
	unbindmms,
	initmms,
	getcurime,
	getselecttext,
	selectall,
	cancelselect,
	sendentrykey,
	set_screen_always_light, // 保持屏幕常亮
	adjust_screen_brightness; // 调节屏幕亮度
	
}
