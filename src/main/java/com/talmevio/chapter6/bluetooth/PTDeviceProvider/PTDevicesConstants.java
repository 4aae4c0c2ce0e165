/*
 * Holds one-byte command codes for the remote device protocol, two action strings, and small
 * integer codes for outlet modes. It declares only constants, so every sender and receiver must
 * agree on these values.
 */
package com.talmevio.chapter6.bluetooth.PTDeviceProvider;

public interface PTDevicesConstants
{
	/**
	 * No two command codes share a value, so a received byte maps back to at most one name. The
	 * values 0x14, 0x1A–0x1F and 0x26 have no name.
	 */
	public static final byte REMOTE_ECHO				= 0x07;
	public static final byte REPORT_MASTER_LOW_BAT			= 0x08;
	
	public static final byte SET_REMOTE_POWER			= 0x01;
	public static final byte GET_REMOTE_POWER			= 0x02;
	public static final byte SET_REMOTE_TIMER			= 0x03;
	public static final byte GET_REMOTE_TIMER			= 0x04;
	public static final byte RESET_REMOTE_TIMER		= 0x05;
	public static final byte SET_REMOTE_TIMER_OFFSET	= 0x06;
	
	public static final byte SET_REMOTE_RTC			= 0x09;
	public static final byte GET_REMOTE_RTC				= 0x0A;
	public static final byte SYNC						= 0x0B;
	public static final byte SET_NEAR_FIELD				= 0x0C;
	public static final byte GET_NEAR_FIELD				= 0x0D;
	public static final byte SET_PIN_ENABLE				= 0x0E;
	public static final byte GET_PIN_ENABLE				= 0x0F;
	public static final byte SET_PIN					= 0x10;
	public static final byte GET_PIN					= 0x11;
	public static final byte GET_ALL_STATUS				= 0x12;
	public static final byte SET_DIM_LEVEL				= 0x13;
	public static final byte GET_PID					= 0x15;
	public static final byte GET_PROTECTION_STATUS		= 0x16;
	public static final byte SET_DEVICE_NAME			= 0x17;
	public static final byte GET_DEVICE_NAME			= 0x18;
	public static final byte SET_DELETE_TIMER			= 0x19;

	/**
	 * This pair is listed out of numeric order: SET_TIMER_OUTLET_ST is 0x21 and
	 * GET_TIMER_OUTLET_ST is 0x22.
	 */
	public static final byte GET_TIMER_OUTLET_ST			= 0x22;
	public static final byte SET_TIMER_OUTLET_ST			= 0x21;
	public static final byte GET_DISABLE_TIMERS			= 0x23;
	public static final byte GET_ENABLE_TIMERS			= 0x24;
	public static final byte GET_RSSI_DATA				= 0x25;
	public static final byte SET_RSSI_ACT				= 0x27;

	public static final byte SET_ADD_TIMER				= 0x20;
	
	/**
	 * These are plain strings, and ACTIONS_UPDATED contains a space. Both sides must use the exact
	 * same text for it to match.
	 */
	public static final String ACTIONS_SEND = "SendCommand";
	public static final String 	ACTIONS_UPDATED = "data updated";
	

	/**
	 * OUTLET_MODE_* and the OUTLET_TIMER/OUTLET_NFC pair reuse the same small numbers with
	 * different meanings, e.g. OUTLET_NFC and OUTLET_MODE_INSTANT are both 0, so the compiler
	 * cannot catch a value taken from the wrong set.
	 */
	public static final int OUTLET_MODE_INSTANT		= 0;
	public static final int OUTLET_MODE_NFCONTROL	= 1;
	public static final int OUTLET_MODE_TIMER		= 2;
	
	public static final int OUTLET_TIMER = 1;
	public static final int OUTLET_NFC = 0;  
}
