package com.dorlalor.osvv.imap;

import com.sun.mail.iap.ProtocolException;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.protocol.IMAPProtocol;

/**
 * The NOOPCommand is used by an IMAP ProtocolCommand in order
 * to call a NOOP on the IMAP server.
 */
public class NOOPCommand implements IMAPFolder.ProtocolCommand {

	@Override
	public Object doCommand(IMAPProtocol p) throws ProtocolException {
		// NOOP takes no arguments; a non-OK reply surfaces as a ProtocolException.
		p.simpleCommand("NOOP", null);
		// NOOP yields no result to return.
		return null;
	}

}
