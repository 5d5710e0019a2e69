/*
 * Records whether each of two SIM slots is present, with a string per slot; ensueslot moves a lone
 * second slot into the first.
 */
package com.dalrara.models;

public class SimInfo {

	public boolean slot1present;
	public boolean slot2present;

	public String slot1;
	public String slot2;

	public void ensueslot() {
		// Runs only when slot 2 alone is present; if both or neither are present, nothing changes.
		if (!slot1present && slot2present) {
			slot1present = slot2present;
			slot2present = false;
			slot1 = slot2;
			slot2 = null;
		}
	}
}
