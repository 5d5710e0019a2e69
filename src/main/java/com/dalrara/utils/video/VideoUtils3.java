/*
 * Reports no video capture devices: getVideoCaptureDevices ignores the context and returns a new,
 * empty, mutable list on each call.
 */
package com.dalrara.utils.video;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class VideoUtils3 extends VideoUtilsWrapper {

	public VideoUtils3() {
	}

	@Override
	public List<VideoCaptureDeviceInfo> getVideoCaptureDevices(Context context) {
		List<VideoCaptureDeviceInfo> videoCaptureDeviceInfos = new ArrayList<VideoUtilsWrapper.VideoCaptureDeviceInfo>();
		return videoCaptureDeviceInfos;
	}
}
