/*
 * Supplies fixed settings for a VisualVoicemailApplication subclass: every username is authorized,
 * the JSON server address can't be edited, and IMAP defaults to port 993 over a secure connection.
 */
package com.dorlalor.osvv;

public class VisualVoicemailApplication_Google extends VisualVoicemailApplication {

	@Override
	public boolean isUserAuthorized(String username) {
		return true;
	}

	@Override
	public boolean isJSONServerEditAllowed() {
		return false;
	}

	@Override
	public String getDefaultJSONServerUrl() {
		return "https://voicemail.vmprovider.example";
	}

	@Override
	public String getDefaultIMAPServerUrl() {
		return "um.vmprovider.example";
	}

	@Override
	public int getDefaultIMAPServerPort() {
		return 993;
	}

	@Override
	public boolean isDefaultIMAPServerSecure() {
		return true;
	}

	@Override
	public boolean showAboutScreen() {
		return true;
	}

}
