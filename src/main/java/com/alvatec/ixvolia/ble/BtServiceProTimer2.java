/*
 * Passes three fixed UUIDs to the BleService constructor; they differ only in their first group.
 */
package com.alvatec.ixvolia.ble;

import java.util.UUID;

import app.timer.BleService;

public class BtServiceProTimer2 extends BleService {

	public BtServiceProTimer2() {
		super(UUID.fromString("26cc3fc0-6241-f5b4-5347-63a3097f6764"),
				UUID.fromString("26cc3fc2-6241-f5b4-5347-63a3097f6764"),
				UUID.fromString("26cc3fc1-6241-f5b4-5347-63a3097f6764"));
	}
}
