/*
 * Holds the look of the message list as plain public fields. These are a base background color,
 * then font color, font size, background color and typeface for list items and for deleted, new,
 * old, flagged and returned messages. It has no behavior; callers read and write the fields
 * directly.
 */
package com.dorlalor.osvv;

import android.graphics.Typeface;

/**
 *  
 * This class defines all the different properties of a particular the UI Theme of the application.
 */
public class ThemeDefenition {
	/**
	 * Fields start at Java defaults, 0 for the ints and null for the typefaces, until a caller
	 * sets them.
	 */
	public int BackgroundColor;
	public int ListItemFontColor;
	public int DeletedMessageFontColor;
	public int NewMessageFontColor;
	public int OldMessageFontColor;
	public int FlaggedMessageFontColor;
	public int ReturnedMessageFontColor;
	public int ListItemFontSize;
	public int DeletedMessageFontSize;
	public int NewMessageFontSize;
	public int OldMessageFontSize;
	public int FlaggedMessageFontSize;
	public int ReturnedMessageFontSize;
	public int ListItemBackgroundColor;
	public int DeletedMessageBackgroundColor;
	public int NewMessageBackgroundColor;
	public int OldMessageBackgroundColor;
	public int FlaggedMessageBackgroundColor;
	public int ReturnedMessageBackgroundColor;
	public Typeface ListItemTypeFace;
	public Typeface DeletedMessageTypeFace;
	public Typeface NewMessageTypeFace;
	public Typeface OldMessageTypeFace;
	public Typeface FlaggedMessageTypeFace;
	public Typeface ReturnedMessageTypeFace;
}
