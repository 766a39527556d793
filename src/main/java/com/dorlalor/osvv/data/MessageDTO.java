package com.dorlalor.osvv.data;

import java.util.Date;

/**
 * Plain holder with no validation; references stay null and numbers stay 0 until set.
 */
public class MessageDTO {
	private boolean audioAvailable;
	private String body;
	private String messageUID;
	private Date receivedAt;
	private String receivedFromName;
	private String receivedFromTN;
	private int sequenceNumber;
	private int status;

	/**
	 * Defaults to false until setAudioAvailable is called.
	 */
	public boolean isAudioAvailable() {
		return audioAvailable;
	}

	/**
	 * @param audioAvailable the audioAvailable to set
	 */
	public void setAudioAvailable(boolean audioAvailable) {
		this.audioAvailable = audioAvailable;
	}

	/**
	 * @return the body
	 */
	public String getBody() {
		return body;
	}

	/**
	 * @param body the body to set
	 */
	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * @return the messageUID
	 */
	public String getMessageUID() {
		return messageUID;
	}

	/**
	 * @param messageUID the messageUID to set
	 */
	public void setMessageUID(String messageUID) {
		this.messageUID = messageUID;
	}

	/**
	 * @return the receivedAt
	 */
	public Date getReceivedAt() {
		return receivedAt;
	}

	/**
	 * @param receivedAt the receivedAt to set
	 */
	public void setReceivedAt(Date receivedAt) {
		// The Date reference is stored as given, so later changes to that object show through
		// here.
		this.receivedAt = receivedAt;
	}

	/**
	 * @return the receivedFromName
	 */
	public String getReceivedFromName() {
		return receivedFromName;
	}

	/**
	 * @param receivedFromName the receivedFromName to set
	 */
	public void setReceivedFromName(String receivedFromName) {
		this.receivedFromName = receivedFromName;
	}

	/**
	 * @return the receivedFromTN
	 */
	public String getReceivedFromTN() {
		return receivedFromTN;
	}

	/**
	 * @param receivedFromTN the receivedFromTN to set
	 */
	public void setReceivedFromTN(String receivedFromTN) {
		this.receivedFromTN = receivedFromTN;
	}

	/**
	 * @return the sequenceNumber
	 */
	public int getSequenceNumber() {
		return sequenceNumber;
	}

	/**
	 * @param sequenceNumber the sequenceNumber to set
	 */
	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(int status) {
		this.status = status;
	}

}
