/*
 * Contract for a recorder that starts and stops recording and writes its details into an outgoing
 * Intent.
 */
package com.dalrara.pjsip.recorder;

import android.content.Intent;

public interface IRecorderHandler {
	final static int INVALID_RECORDER = -1;
	public void startRecording();
	public void stopRecording();
	public void fillBroadcastWithInfo(Intent intent);
}
