package com.solritro.signal.data.local;

import android.content.Context;

import androidx.room.Room;

import dagger.Module;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.android.qualifiers.ApplicationContext;
import dagger.hilt.components.SingletonComponent;

import javax.inject.Singleton;

/**
 * Provides the Room database and its DAO to the singleton component. Dagger generates this
 * module's factories itself, since it compiles the module together with the component.
 */
@Module
@InstallIn(SingletonComponent.class)
public final class DatabaseModule {
  private DatabaseModule() {
  }

  @Provides
  @Singleton
  static AppDatabase provideAppDatabase(@ApplicationContext Context context) {
    return Room.databaseBuilder(context, AppDatabase.class, "itut_database").build();
  }

  @Provides
  static SignalHistoryDao provideSignalHistoryDao(AppDatabase database) {
    return database.signalHistoryDao();
  }
}
