package com.zalveria;

import android.system.Os;
import android.system.StructPollfd;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host part: Robolectric's Os.poll answers 0 (nothing ready) for every descriptor, which Android
 * never does for a pipe with data. Every descriptor is reported ready; the read that follows blocks
 * as on Android.
 */
@Implements(Os.class)
public class PollShadow {
    @Implementation
    protected static int poll(StructPollfd[] fds, int timeoutMs) {
        for (StructPollfd fd : fds) fd.revents = fd.events;
        return fds.length;
    }
}
