/*
 * Plain holder for one account's settings: server, credentials, folder, last sync and notification
 * options, as public fields with no logic.
 */
package com.dorlalor.osvv;

public class AccountData {
	public String AccountName;
	public String DisplayName;
	public String FolderName;
	public String Username;
	public String Password;
	public String HostName;
	public int HostPort;
	public boolean IsDefault;
	public boolean IsSecure;
	public long LastSync;
	public String AutoAttendant;
	public String ExtLookupPrefix;
	public int ExtensionLength;
	public int NotifyFlags;
	public String NotifySoundUri;
	public int NotifyDefaults;
	public String JSONManager;
}
