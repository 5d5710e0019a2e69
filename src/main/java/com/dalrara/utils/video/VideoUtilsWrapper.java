/*
 * Abstract source of video capture devices for a context. Its device info type carries no fields.
 */
package com.dalrara.utils.video;

import android.content.Context;

import java.util.List;

public abstract class VideoUtilsWrapper {

    public static class VideoCaptureDeviceInfo {
    }

    public abstract List<VideoCaptureDeviceInfo> getVideoCaptureDevices(Context context);
}
