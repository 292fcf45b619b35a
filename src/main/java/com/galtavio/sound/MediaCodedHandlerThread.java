package com.galtavio.sound;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A thread with its own looper, running from construction. LoopingStreamPlayer hands its handler
 * to MediaCodec, so the codec's callbacks arrive on this thread; quit() ends it.
 */
public class MediaCodedHandlerThread extends HandlerThread {
    private Handler handler;

    public MediaCodedHandlerThread(String name) {
        super(name);
        start();
        handler = new Handler(getLooper());
    }

    public Handler getHandler() {
        return handler;
    }
}
