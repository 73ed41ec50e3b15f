/*
 * Implements EffectDownloadDatabase for Room: it describes the version 3 schema, builds the SQLite
 * open helper and caches the DAO. On a new file, createAllTables makes the three effect tables
 * plus room_master_table. After a migration, validateMigration reads each table back and throws if
 * it differs from the expected columns. The hash that createAllTables writes into
 * room_master_table is the same first hash passed to RoomOpenHelper, which compares them when the
 * file is opened. The invalidation tracker watches the same three tables, and clearAllTables
 * empties them without dropping them.
 */
package com.renvozo.meiyin.app.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class EffectDownloadDatabase_Impl extends EffectDownloadDatabase {
  /**
   * Volatile for the double-checked creation in getEffectDao.
   */
  private volatile EffectDao _effectDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(3) is the schema version the helper opens the file at; an older file first goes
    // through the migrations added in EffectDownloadDatabase.getInstance, and validateMigration
    // then checks the result.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `sticker` (`_id` INTEGER NOT NULL, `name` TEXT, `thumbnail` TEXT, `update_time` INTEGER, `json_data` TEXT, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `template` (`_id` INTEGER NOT NULL, `name` TEXT, `thumbnail` TEXT, `update_time` INTEGER, `json_data` TEXT, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `combination` (`_id` INTEGER NOT NULL, `thumbnail` TEXT, `name` TEXT, `update_time` INTEGER, `json_data` TEXT, `need_photo` INTEGER, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed row and hash are what RoomOpenHelper reads back to confirm the file matches
        // this schema; the hash must stay equal to the first string passed to RoomOpenHelper
        // below.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"300031d84f94fea434ee663472db6bc8\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `sticker`");
        _db.execSQL("DROP TABLE IF EXISTS `template`");
        _db.execSQL("DROP TABLE IF EXISTS `combination`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set and the invalidation tracker initialised before user callbacks run, so
        // those callbacks see an initialised database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each Column gives name, type, not-null flag and primary-key position; _id is the only
        // not-null column and the first key. Columns are keyed by name, so column order does not
        // matter: the migrated combination table lists name before thumbnail and still matches.
        final HashMap<String, TableInfo.Column> _columnsSticker = new HashMap<String, TableInfo.Column>(5);
        _columnsSticker.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1));
        _columnsSticker.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsSticker.put("thumbnail", new TableInfo.Column("thumbnail", "TEXT", false, 0));
        _columnsSticker.put("update_time", new TableInfo.Column("update_time", "INTEGER", false, 0));
        _columnsSticker.put("json_data", new TableInfo.Column("json_data", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSticker = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSticker = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSticker = new TableInfo("sticker", _columnsSticker, _foreignKeysSticker, _indicesSticker);
        final TableInfo _existingSticker = TableInfo.read(_db, "sticker");
        // Any difference in columns, foreign keys or indices stops the open with this exception
        // rather than running on a wrong layout.
        if (! _infoSticker.equals(_existingSticker)) {
          throw new IllegalStateException("Migration didn't properly handle sticker(com.renvozo.meiyin.app.database.entity.StickerDatabaseEntity).\n"
                  + " Expected:\n" + _infoSticker + "\n"
                  + " Found:\n" + _existingSticker);
        }
        final HashMap<String, TableInfo.Column> _columnsTemplate = new HashMap<String, TableInfo.Column>(5);
        _columnsTemplate.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1));
        _columnsTemplate.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsTemplate.put("thumbnail", new TableInfo.Column("thumbnail", "TEXT", false, 0));
        _columnsTemplate.put("update_time", new TableInfo.Column("update_time", "INTEGER", false, 0));
        _columnsTemplate.put("json_data", new TableInfo.Column("json_data", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTemplate = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTemplate = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTemplate = new TableInfo("template", _columnsTemplate, _foreignKeysTemplate, _indicesTemplate);
        final TableInfo _existingTemplate = TableInfo.read(_db, "template");
        if (! _infoTemplate.equals(_existingTemplate)) {
          throw new IllegalStateException("Migration didn't properly handle template(com.renvozo.meiyin.app.database.entity.TemplateDatabaseEntity).\n"
                  + " Expected:\n" + _infoTemplate + "\n"
                  + " Found:\n" + _existingTemplate);
        }
        final HashMap<String, TableInfo.Column> _columnsCombination = new HashMap<String, TableInfo.Column>(6);
        _columnsCombination.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1));
        _columnsCombination.put("thumbnail", new TableInfo.Column("thumbnail", "TEXT", false, 0));
        _columnsCombination.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsCombination.put("update_time", new TableInfo.Column("update_time", "INTEGER", false, 0));
        _columnsCombination.put("json_data", new TableInfo.Column("json_data", "TEXT", false, 0));
        // need_photo is nullable here, matching the plain INTEGER column created by MIGRATION_2_3.
        _columnsCombination.put("need_photo", new TableInfo.Column("need_photo", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCombination = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCombination = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCombination = new TableInfo("combination", _columnsCombination, _foreignKeysCombination, _indicesCombination);
        final TableInfo _existingCombination = TableInfo.read(_db, "combination");
        if (! _infoCombination.equals(_existingCombination)) {
          throw new IllegalStateException("Migration didn't properly handle combination(com.renvozo.meiyin.app.database.entity.CombinationDatabaseEntity).\n"
                  + " Expected:\n" + _infoCombination + "\n"
                  + " Found:\n" + _existingCombination);
        }
      }
    }, "300031d84f94fea434ee663472db6bc8", "8a3a626845d405ec122b606d426bc39b");
    // The helper opens the file named in the configuration, using the callback above, through the
    // factory held by the database configuration.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Writes to the tables listed here are what notify observers such as LiveData queries.
    return new InvalidationTracker(this, "sticker","template","combination");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The three deletes commit together; the tables and their schema remain.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `sticker`");
      _db.execSQL("DELETE FROM `template`");
      _db.execSQL("DELETE FROM `combination`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint writes the deletions back to the main
      // file; without WAL, VACUUM shrinks the file instead, and VACUUM cannot run inside a
      // transaction, so it has to come after endTransaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.isWriteAheadLoggingEnabled()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  EffectDao getEffectDao() {
    // Skips locking once the DAO exists; the second check under the lock stops two threads from
    // each creating an instance.
    if (_effectDao != null) {
      return _effectDao;
    } else {
      synchronized(this) {
        if(_effectDao == null) {
          _effectDao = new EffectDao_Impl(this);
        }
        return _effectDao;
      }
    }
  }
}
