/*
 * Passes three fixed UUIDs to the BleService constructor; the second and third are the same UUID.
 */
package com.alvatec.ixvolia.ble;

import java.util.UUID;

import app.timer.BleService;

public class BtServiceProTimer1 extends BleService {

	public BtServiceProTimer1() {
		super(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"),
				UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb"),
				UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb"));
	}
}
