/*
 * MediaStore for Robolectric, serving four small WAV files written under Music.
 */
package com.zalveria;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Audio.Media;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The device's audio MediaStore for Robolectric (authority "media"): writes a few small WAV files
 * under Music/Road and Music/Talk and answers queries with the columns MediaStore gives for them.
 */
public final class MediaStoreStandIn extends ContentProvider {
    /** id, title, artist, album, folder, file name, seconds. */
    public static final String[][] FILES = {
            {"1", "Harbour Lights", "Luna Vale", "Harbour Lights", "Road", "harbour.wav", "31"},
            {"2", "Engine Night", "Iron Meadow", "<unknown>", "Road", "engine.wav", "32"},
            {"3", "Jingle", "", "", "Road", "jingle.wav", "5"},
            {"4", "", "<unknown>", "", "Talk", "Morning Talk.wav", "33"},
    };
    private static final int RATE = 8000;

    public static File root() {
        return new File(Environment.getExternalStorageDirectory(), "Music");
    }

    @Override
    public boolean onCreate() {
        for (String[] f : FILES) {
            File file = new File(new File(root(), f[4]), f[5]);
            file.getParentFile().mkdirs();
            int n = RATE * Integer.parseInt(f[6]);
            ByteBuffer head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            head.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                    .putShort((short) 1).putInt(RATE).putInt(RATE).putShort((short) 1).putShort((short) 8)
                    .put("data".getBytes()).putInt(n);
            byte[] body = new byte[n];
            for (int i = 0; i < n; i++) body[i] = (byte) (128 + 60 * Math.sin(i * 0.3));
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(head.array());
                out.write(body);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor c = new MatrixCursor(projection);
        for (String[] f : FILES) {
            File file = new File(new File(root(), f[4]), f[5]);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case Media._ID -> row[i] = Long.parseLong(f[0]);
                    case Media.TITLE -> row[i] = f[1];
                    case Media.ARTIST -> row[i] = f[2];
                    case Media.ALBUM -> row[i] = f[3];
                    case Media.DURATION -> row[i] = Long.parseLong(f[6]) * 1000L;
                    case Media.DISPLAY_NAME -> row[i] = f[5];
                    case Media.MIME_TYPE -> row[i] = "audio/x-wav";
                    case Media.DATA -> row[i] = file.getAbsolutePath();
                    case Media.RELATIVE_PATH -> row[i] = "Music/" + f[4] + "/";
                    default -> row[i] = null;
                }
            }
            c.addRow(row);
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return "audio/x-wav";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
