package com.galvevik.dountapp.service.libs.ble;

/**
 * The Class SequenceNumber.
 */
public class SequenceNumber {

	/** The sequence. */
	private int sequence = 0x85;

	/**
	 * Package-private, so only classes in this package can create a sequence number.
	 */
	SequenceNumber() {
	}

	/**
	 * Gets the sequence.
	 * 
	 * @return the sequence
	 */
	public int getSequence() {
		return sequence;
	}

	/**
	 * Sets the sequence.
	 * 
	 * @param sequence
	 *            the new sequence
	 */
	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

}
