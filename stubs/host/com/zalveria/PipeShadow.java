package com.zalveria;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * Host part: Robolectric's ParcelFileDescriptor.createPipe is a plain file, so a reader sees end of
 * file before the writer writes. Here it is a real pipe (a FIFO), as on Android.
 */
@Implements(ParcelFileDescriptor.class)
public class PipeShadow extends ShadowParcelFileDescriptor {
    @Implementation
    protected static ParcelFileDescriptor[] createPipe() throws IOException {
        File fifo = new File(System.getProperty("java.io.tmpdir"), "pipe-" + UUID.randomUUID());
        try {
            if (new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor() != 0) throw new IOException("mkfifo");
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        // The write end is opened first (read-write, which never blocks on a FIFO), so the read end's open returns.
        ParcelFileDescriptor write = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
        ParcelFileDescriptor read = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY);
        fifo.delete();
        return new ParcelFileDescriptor[] {read, write};
    }
}
