/*
 * Declares the music database and its one DAO accessor, musicDao.
 */
package com.zalveria.data;

import androidx.room.RoomDatabase;

public abstract class AppDatabase extends RoomDatabase {
    public abstract MusicDao musicDao();
}
