/*
 * Holds the fixed-header fields shared by every MQTT protocol message: message type, duplicate
 * flag, QoS level, retain flag and remaining length, each exposed through a plain getter and
 * setter with no checks on the values.
 */
package org.eclipse.moquette.proto.messages;

/**
 * Base class for every protocol command messages.
 */
public abstract class AbstractMessage {
	
	/**
	 * MQTT protocol message types.
	 */
	public static final byte
		  CONNECT     = 1,
		  CONNACK     = 2,
		  PUBLISH     = 3,
		  PUBACK      = 4,
		  PUBREC      = 5,
		  PUBREL      = 6,
		  PUBCOMP     = 7,
		  SUBSCRIBE   = 8,
		  SUBACK      = 9,
		  UNSUBSCRIBE = 10,
		  UNSUBACK    = 11,
		  PINGREQ     = 12,
		  PINGRESP    = 13,
		  DISCONNECT  = 14;
	
	
	/**
	 * Expected to hold one of the type constants above (1 to 14), but the setter stores any byte
	 * unchecked.
	 */
	protected byte m_messageType;
	
	protected boolean m_dupFlag;
	
	public byte getMessageType() {
		return m_messageType;
	}

	public void setMessageType(byte messageType) {
		m_messageType = messageType;
	}

	public boolean isDupFlag() {
		return m_dupFlag;
	}

	public void setDupFlag(boolean dupFlag) {
		this.m_dupFlag = dupFlag;
	}

	public QOSType getQos() {
		return m_qos;
	}

	public void setQos(QOSType qos) {
		this.m_qos = qos;
	}

	public boolean isRetainFlag() {
		return m_retainFlag;
	}

	public void setRetainFlag(boolean retainFlag) {
		this.m_retainFlag = retainFlag;
	}

	public int getRemainingLength() {
		return m_remainingLength;
	}

	public void setRemainingLength(int remainingLength) {
		this.m_remainingLength = remainingLength;
	}

	/**
	 * Declaration order matters, because formatQoS prints the ordinal as the level number.
	 */
	public enum QOSType {
		MOST_ONE, LEAST_ONE, EXACTLY_ONCE, RESERVED;
		
		public static String formatQoS(QOSType qos) {
			// For example, LEAST_ONE gives "1 - LEAST_ONE".
			return String.format("%d - %s", qos.ordinal(), qos.name());
		}
	}

	protected QOSType m_qos;
	
	protected boolean m_retainFlag;
	
	protected int m_remainingLength;
}
