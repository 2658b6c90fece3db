package com.cydalin.mobilego.process.bean;

/**
 * One entry of a CleanGroupsBean's file list. Nothing here reads or writes its fields.
 */
public class CleanChildFile {
}
