/*
 * Concrete Room database for the effect tables. createOpenHelper wraps a RoomOpenHelper delegate
 * that creates the version 3 schema on a fresh file, forwards open and create events to registered
 * callbacks, and checks each table's columns against the expected layout after migrations. The
 * invalidation tracker watches the same three tables, and dao() lazily creates one EffectDaoImpl
 * bound to this database.
 */
package com.renvozo.diy.app.effect.database;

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
     * Created on the first dao() call; volatile for the unlocked read there.
     */
    private volatile EffectDao dao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Version 3 is the schema version the file is opened at. The first hash string must equal
        // the identity_hash that createAllTables writes, because RoomOpenHelper compares the two.
        RoomOpenHelper _openCallback = new RoomOpenHelper(configuration,
                new RoomOpenHelper.Delegate(3) {
                    @Override
                    public void createAllTables(SupportSQLiteDatabase _db) {
                        // Runs only on a fresh file: the tables are created directly in their
                        // final form, so new installs run no migration.
                        _db.execSQL("CREATE TABLE IF NOT EXISTS `sticker` (`_id` INTEGER NOT NULL, `name` TEXT, `thumbnail` TEXT, `update_time` INTEGER, `json_data` TEXT, PRIMARY KEY(`_id`))");
                        _db.execSQL("CREATE TABLE IF NOT EXISTS `template` (`_id` INTEGER NOT NULL, `name` TEXT, `thumbnail` TEXT, `update_time` INTEGER, `json_data` TEXT, PRIMARY KEY(`_id`))");
                        _db.execSQL("CREATE TABLE IF NOT EXISTS `combination` (`_id` INTEGER NOT NULL, `name` TEXT, `thumbnail` TEXT, `update_time` INTEGER, `json_data` TEXT, `need_photo` INTEGER, PRIMARY KEY(`_id`))");
                        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                        // Records the identity hash in row 42. On later opens RoomOpenHelper
                        // compares this row with the hash it was given and refuses to open on a
                        // mismatch.
                        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"300031d84f94fea434ee663472db6bc8\")");
                    }

                    @Override
                    public void dropAllTables(SupportSQLiteDatabase _db) {
                        // IF EXISTS lets this run even when some of the three tables were never
                        // created.
                        _db.execSQL("DROP TABLE IF EXISTS `sticker`");
                        _db.execSQL("DROP TABLE IF EXISTS `template`");
                        _db.execSQL("DROP TABLE IF EXISTS `combination`");
                    }

                    @Override
                    public void onOpen(SupportSQLiteDatabase _db) {
                        // mDatabase is set and the invalidation tracker initialized before user
                        // callbacks run, so the callbacks already see a working database.
                        EffectDownloadDatabase_Impl.this.mDatabase = _db;
                        EffectDownloadDatabase_Impl.this.internalInitInvalidationTracker(_db);
                        if (EffectDownloadDatabase_Impl.this.mCallbacks != null) {
                            int _size = EffectDownloadDatabase_Impl.this.mCallbacks.size();

                            for (int _i = 0; _i < _size; ++_i) {
                                EffectDownloadDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
                            }
                        }

                    }

                    @Override
                    protected void onCreate(SupportSQLiteDatabase _db) {
                        // The null check covers a builder with no callbacks, as buildDatabase
                        // registers none.
                        if (EffectDownloadDatabase_Impl.this.mCallbacks != null) {
                            int _size = EffectDownloadDatabase_Impl.this.mCallbacks.size();

                            for (int _i = 0; _i < _size; ++_i) {
                                EffectDownloadDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
                            }
                        }

                    }

                    @Override
                    protected void validateMigration(SupportSQLiteDatabase _db) {
                        // TableInfo.Column takes a name, a type, a not-null flag and a primary-key
                        // position. So _id is INTEGER NOT NULL at key position 1, and every other
                        // column is nullable at position 0.
                        HashMap<String, TableInfo.Column> _columnsSticker = new HashMap<>(5);
                        _columnsSticker.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1));
                        _columnsSticker.put("name", new TableInfo.Column("name", "TEXT", false, 0));
                        _columnsSticker.put("thumbnail", new TableInfo.Column("thumbnail", "TEXT", false, 0));
                        _columnsSticker.put("update_time", new TableInfo.Column("update_time", "INTEGER", false, 0));
                        _columnsSticker.put("json_data", new TableInfo.Column("json_data", "TEXT", false, 0));
                        HashSet<TableInfo.ForeignKey> _foreignKeysSticker = new HashSet<>(0);
                        HashSet<TableInfo.Index> _indicesSticker = new HashSet<>(0);
                        TableInfo _infoSticker = new TableInfo("sticker", _columnsSticker, _foreignKeysSticker, _indicesSticker);
                        // Reads the real schema of the migrated table. If a migration had left _id
                        // nullable, the not-null flags would differ, equals would fail and opening
                        // would throw IllegalStateException.
                        TableInfo _existingSticker = TableInfo.read(_db, "sticker");
                        if (!_infoSticker.equals(_existingSticker)) {
                            throw new IllegalStateException("Migration didn't properly handle sticker(com.renvozo.diy.app.effect.database.entity.StickerDatabaseEntity).\n Expected:\n" + _infoSticker + "\n Found:\n" + _existingSticker);
                        } else {
                            // Tables are checked in the order sticker, template, combination, and
                            // the first mismatch stops the check.
                            HashMap<String, TableInfo.Column> _columnsTemplate = new HashMap<>(5);
                            _columnsTemplate.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1));
                            _columnsTemplate.put("name", new TableInfo.Column("name", "TEXT", false, 0));
                            _columnsTemplate.put("thumbnail", new TableInfo.Column("thumbnail", "TEXT", false, 0));
                            _columnsTemplate.put("update_time", new TableInfo.Column("update_time", "INTEGER", false, 0));
                            _columnsTemplate.put("json_data", new TableInfo.Column("json_data", "TEXT", false, 0));
                            HashSet<TableInfo.ForeignKey> _foreignKeysTemplate = new HashSet<>(0);
                            HashSet<TableInfo.Index> _indicesTemplate = new HashSet<>(0);
                            TableInfo _infoTemplate = new TableInfo("template", _columnsTemplate, _foreignKeysTemplate, _indicesTemplate);
                            TableInfo _existingTemplate = TableInfo.read(_db, "template");
                            if (!_infoTemplate.equals(_existingTemplate)) {
                                throw new IllegalStateException("Migration didn't properly handle template(com.renvozo.diy.app.effect.database.entity.TemplateDatabaseEntity).\n Expected:\n" + _infoTemplate + "\n Found:\n" + _existingTemplate);
                            } else {
                                // combination differs from the other two only by the extra
                                // nullable need_photo column, matching what migrateCombination
                                // creates.
                                HashMap<String, TableInfo.Column> _columnsCombination = new HashMap<>(6);
                                _columnsCombination.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1));
                                _columnsCombination.put("name", new TableInfo.Column("name", "TEXT", false, 0));
                                _columnsCombination.put("thumbnail", new TableInfo.Column("thumbnail", "TEXT", false, 0));
                                _columnsCombination.put("update_time", new TableInfo.Column("update_time", "INTEGER", false, 0));
                                _columnsCombination.put("json_data", new TableInfo.Column("json_data", "TEXT", false, 0));
                                _columnsCombination.put("need_photo", new TableInfo.Column("need_photo", "INTEGER", false, 0));
                                HashSet<TableInfo.ForeignKey> _foreignKeysCombination = new HashSet<>(0);
                                HashSet<TableInfo.Index> _indicesCombination = new HashSet<>(0);
                                TableInfo _infoCombination = new TableInfo("combination", _columnsCombination, _foreignKeysCombination, _indicesCombination);
                                TableInfo _existingCombination = TableInfo.read(_db, "combination");
                                if (!_infoCombination.equals(_existingCombination)) {
                                    throw new IllegalStateException("Migration didn't properly handle combination(com.renvozo.diy.app.effect.database.entity.CombinationDatabaseEntity).\n Expected:\n" + _infoCombination + "\n Found:\n" + _existingCombination);
                                }
                            }
                        }
                    }
                }, "300031d84f94fea434ee663472db6bc8", "38d3f319a624eff9f7bb2fdf83222678");

        // The open helper takes the database name and the callback above from Room's
        // configuration, so opening the file runs create, migrate and validate through
        // RoomOpenHelper.
        SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        builder = builder.name(configuration.name);
        builder = builder.callback(_openCallback);
        SupportSQLiteOpenHelper.Configuration _sqliteConfig = builder.build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Watches the three entity tables so observers learn when writes change them.
        return new InvalidationTracker(this, new String[]{"sticker", "template", "combination"});
    }

    @Override
    public EffectDao dao() {
        // The unlocked read returns an existing DAO, and the recheck inside synchronized(this)
        // keeps two threads from creating two.
        if (dao != null) {
            return dao;
        } else {
            synchronized (this) {
                if (dao == null) {
                    dao = new EffectDaoImpl(this);
                }

                return dao;
            }
        }
    }
}
