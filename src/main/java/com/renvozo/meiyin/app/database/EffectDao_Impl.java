/*
 * Maps the sticker, template and combination tables to the DAO methods. Insert and delete adapters
 * built in the constructor write rows inside a transaction. Each list query is wrapped by
 * createLiveData into a LiveData that re-runs whenever its table changes. Row readers take cursor
 * columns by fixed position, so the column order of each SELECT must match its reader. The count
 * and need_photo queries run synchronously on the caller's thread, and the count methods return an
 * open Cursor that the caller reads and closes.
 */
package com.renvozo.meiyin.app.database;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.renvozo.meiyin.app.database.entity.CombinationDatabaseEntity;
import com.renvozo.meiyin.app.database.entity.MaterialEntity;
import com.renvozo.meiyin.app.database.entity.StickerConverter;
import com.renvozo.meiyin.app.database.entity.StickerDatabaseEntity;
import com.renvozo.meiyin.app.database.entity.TemplateDatabaseEntity;
import com.renvozo.meiyin.app.design.edit.model.StickerPageBean;
import com.renvozo.meiyin.bean.CombinationBean;
import com.renvozo.meiyin.bean.StickerOrTemplateBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Room-style implementation of EffectDao for the tables that EffectDownloadDatabase_Impl creates.
 * Lists are ordered by update_time, newest download first. The ...ByIds queries filter on _id.
 */
public class EffectDao_Impl implements EffectDao {
  /**
   * Every statement runs against this database, and its invalidation tracker drives the LiveData
   * refreshes.
   */
  private final RoomDatabase __db;

  /**
   * The insert adapters use INSERT OR REPLACE, so inserting an entity whose _id already exists
   * overwrites that row, including its update_time and therefore its place in the ordered lists.
   */
  private final EntityInsertionAdapter __insertionAdapterOfStickerDatabaseEntity;

  private final EntityInsertionAdapter __insertionAdapterOfTemplateDatabaseEntity;

  private final EntityInsertionAdapter __insertionAdapterOfCombinationDatabaseEntity;

  /**
   * The delete adapters match on _id only; every other field of the passed entity is ignored.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfStickerDatabaseEntity;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfTemplateDatabaseEntity;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfCombinationDatabaseEntity;

  /**
   * Builds one adapter per table and action. Each adapter compiles the statement from createQuery
   * and binds an entity's fields to its ? slots.
   */
  public EffectDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStickerDatabaseEntity = new EntityInsertionAdapter<StickerDatabaseEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `sticker`(`_id`,`name`,`thumbnail`,`update_time`,`json_data`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StickerDatabaseEntity value) {
        // Slots are 1-based and follow the column list in createQuery: _id, name, thumbnail,
        // update_time, json_data.
        stmt.bindLong(1, value.getId());
        bindString(stmt, 2, value.getName());
        bindString(stmt, 3, value.getThumbnail());
        bindLong(stmt, 4, value.getUpdateTime());
        bindString(stmt, 5, value.getJsonData());
      }
    };
    this.__insertionAdapterOfTemplateDatabaseEntity = new EntityInsertionAdapter<TemplateDatabaseEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `template`(`_id`,`name`,`thumbnail`,`update_time`,`json_data`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TemplateDatabaseEntity value) {
        stmt.bindLong(1, value.getId());
        bindString(stmt, 2, value.getName());
        bindString(stmt, 3, value.getThumbnail());
        bindLong(stmt, 4, value.getUpdateTime());
        bindString(stmt, 5, value.getJsonData());
      }
    };
    this.__insertionAdapterOfCombinationDatabaseEntity = new EntityInsertionAdapter<CombinationDatabaseEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `combination`(`_id`,`thumbnail`,`name`,`update_time`,`json_data`,`need_photo`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CombinationDatabaseEntity value) {
        // The combination column list puts thumbnail before name, so slots 2 and 3 are swapped
        // relative to the sticker and template adapters.
        stmt.bindLong(1, value.getId());
        bindString(stmt, 2, value.getThumbnail());
        bindString(stmt, 3, value.getName());
        bindLong(stmt, 4, value.getUpdateTime());
        bindString(stmt, 5, value.getJsonData());
        // need_photo is stored as 1 for true, 0 for false, or NULL when the Boolean is unset.
        final Boolean needPhoto = value.isNeedPhoto();
        if (needPhoto == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, needPhoto ? 1 : 0);
        }
      }
    };
    this.__deletionAdapterOfStickerDatabaseEntity = new EntityDeletionOrUpdateAdapter<StickerDatabaseEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `sticker` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StickerDatabaseEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__deletionAdapterOfTemplateDatabaseEntity = new EntityDeletionOrUpdateAdapter<TemplateDatabaseEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `template` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TemplateDatabaseEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__deletionAdapterOfCombinationDatabaseEntity = new EntityDeletionOrUpdateAdapter<CombinationDatabaseEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `combination` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CombinationDatabaseEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
  }

  /**
   * Maps a null field to SQL NULL, so nullable text columns are written through a single call.
   */
  private static void bindString(SupportSQLiteStatement stmt, int index, String value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindString(index, value);
    }
  }

  /**
   * Takes a boxed Long so an absent update_time becomes SQL NULL instead of failing with a
   * NullPointerException on unboxing.
   */
  private static void bindLong(SupportSQLiteStatement stmt, int index, Long value) {
    if (value == null) {
      stmt.bindNull(index);
    } else {
      stmt.bindLong(index, value);
    }
  }

  @Override
  public LiveData<List<Integer>> getStickersIds() {
    // The statement comes from Room's pool and is released only when the wrapping LiveData object
    // is finalized.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT `_id` FROM `sticker` ORDER BY `update_time` DESC", 0);
    return createLiveData("sticker", _statement, _cursor -> _cursor.getInt(0));
  }

  @Override
  public LiveData<List<Integer>> getStickersIdsByIds(int[] ids) {
    // Builds an IN list with one ? per id. For example, ids {3, 7} gives IN (?,?), with 3 bound at
    // slot 1 and 7 at slot 2; an empty array adds no placeholders and binds nothing.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `_id` FROM `sticker` WHERE `_id` IN (");
    final int _inputSize = ids.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ORDER BY `update_time` DESC");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), _inputSize);
    // Arguments bind in array order. A duplicate id only repeats a placeholder and does not
    // duplicate rows, because IN matches each row once.
    int _argIndex = 1;
    for (int _item : ids) {
      _statement.bindLong(_argIndex, _item);
      _argIndex++;
    }
    // Results follow update_time order, not the order of the ids passed in.
    return createLiveData("sticker", _statement, _cursor -> _cursor.getInt(0));
  }

  @Override
  public LiveData<List<MaterialEntity>> getAllStickersInfo() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT `_id`, `name`, `thumbnail` FROM `sticker` ORDER BY `update_time` DESC", 0);
    // readMaterialEntity relies on the _id, name, thumbnail column order of this SELECT.
    return createLiveData("sticker", _statement, _cursor -> readMaterialEntity(_cursor));
  }

  @Override
  public LiveData<List<StickerPageBean>> getAllStickers() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT `_id`, `thumbnail`, `json_data` FROM `sticker` ORDER BY `update_time` DESC", 0);
    // This SELECT leaves out name, because readStickerPage reads _id, thumbnail and json_data at
    // indexes 0 to 2.
    return createLiveData("sticker", _statement, _cursor -> readStickerPage(_cursor));
  }

  @Override
  public LiveData<List<StickerPageBean>> getStickersByIds(int[] ids) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `_id`, `thumbnail`, `json_data` FROM `sticker` WHERE `_id` IN (");
    final int _inputSize = ids.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ORDER BY `update_time` DESC");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), _inputSize);
    int _argIndex = 1;
    for (int _item : ids) {
      _statement.bindLong(_argIndex, _item);
      _argIndex++;
    }
    return createLiveData("sticker", _statement, _cursor -> readStickerPage(_cursor));
  }

  @Override
  public void insertSticker(StickerDatabaseEntity entity) {
    // The write commits only if setTransactionSuccessful is reached; if insert throws,
    // endTransaction rolls it back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfStickerDatabaseEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteSticker(List<StickerDatabaseEntity> entities) {
    __db.beginTransaction();
    try {
      // Runs the DELETE once per entity, and an id with no row simply affects nothing. Because of
      // the transaction, an exception partway through undoes the deletions already made in this
      // call.
      __deletionAdapterOfStickerDatabaseEntity.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Cursor getStickerCountCursorById(int id) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM `sticker` WHERE `_id` = ?", 1);
    _statement.bindLong(1, id);
    return __db.query(_statement);
  }

  @Override
  public Cursor getStickerCountCursor() {
    // COUNT(*) always yields exactly one row, which is 0 for an empty table.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM `sticker`", 0);
    return __db.query(_statement);
  }

  @Override
  public LiveData<List<Integer>> getTemplateIds() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT `_id` FROM `template` ORDER BY `update_time` DESC", 0);
    // Same pattern as the sticker id query, but it observes the template table.
    return createLiveData("template", _statement, _cursor -> _cursor.getInt(0));
  }

  @Override
  public LiveData<List<Integer>> getTemplateIdsByIds(int[] ids) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `_id` FROM `template` WHERE `_id` IN (");
    final int _inputSize = ids.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ORDER BY `update_time` DESC");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), _inputSize);
    int _argIndex = 1;
    for (int _item : ids) {
      _statement.bindLong(_argIndex, _item);
      _argIndex++;
    }
    return createLiveData("template", _statement, _cursor -> _cursor.getInt(0));
  }

  @Override
  public LiveData<List<MaterialEntity>> getAllTemplatesInfo() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT `_id`, `name`, `thumbnail` FROM `template` ORDER BY `update_time` DESC", 0);
    // The result refreshes only when the template table changes, not when the other tables change.
    return createLiveData("template", _statement, _cursor -> readMaterialEntity(_cursor));
  }

  @Override
  public LiveData<List<StickerOrTemplateBean>> getAllTemplates() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT `_id`, `name`, `thumbnail`, `json_data` FROM `template` ORDER BY `update_time` DESC", 0);
    // Unlike the sticker and combination queries, this one also selects name, so readTemplate
    // reads four columns.
    return createLiveData("template", _statement, _cursor -> readTemplate(_cursor));
  }

  @Override
  public LiveData<List<StickerOrTemplateBean>> getTemplateByIds(int[] ids) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `_id`, `name`, `thumbnail`, `json_data` FROM `template` WHERE `_id` IN (");
    final int _inputSize = ids.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ORDER BY `update_time` DESC");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), _inputSize);
    int _argIndex = 1;
    for (int _item : ids) {
      _statement.bindLong(_argIndex, _item);
      _argIndex++;
    }
    // The ids bound above stay fixed for the life of the returned LiveData; different ids need a
    // new call.
    return createLiveData("template", _statement, _cursor -> readTemplate(_cursor));
  }

  @Override
  public void insertTemplate(TemplateDatabaseEntity entity) {
    __db.beginTransaction();
    try {
      // The same transaction rule as insertSticker applies.
      __insertionAdapterOfTemplateDatabaseEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteTemplate(List<TemplateDatabaseEntity> entities) {
    __db.beginTransaction();
    try {
      // A failure partway through rolls back every deletion made in this call.
      __deletionAdapterOfTemplateDatabaseEntity.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Cursor getTemplateCountCursorById(int id) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM `template` WHERE `_id` = ?", 1);
    _statement.bindLong(1, id);
    // Runs synchronously and returns an open cursor for the caller to read and close.
    return __db.query(_statement);
  }

  @Override
  public Cursor getTemplateCountCursor() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM `template`", 0);
    return __db.query(_statement);
  }

  @Override
  public LiveData<List<Integer>> getCombinationIds() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT `_id` FROM `combination` ORDER BY `update_time` DESC", 0);
    // Same pattern as the sticker id query, but it observes the combination table.
    return createLiveData("combination", _statement, _cursor -> _cursor.getInt(0));
  }

  @Override
  public LiveData<List<Integer>> getCombinationIdsByIds(int[] ids) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `_id` FROM `combination` WHERE `_id` IN (");
    final int _inputSize = ids.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ORDER BY `update_time` DESC");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), _inputSize);
    int _argIndex = 1;
    for (int _item : ids) {
      _statement.bindLong(_argIndex, _item);
      _argIndex++;
    }
    return createLiveData("combination", _statement, _cursor -> _cursor.getInt(0));
  }

  @Override
  public LiveData<List<MaterialEntity>> getAllCombinationsInfo() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT `_id`, `name`, `thumbnail` FROM `combination` ORDER BY `update_time` DESC", 0);
    return createLiveData("combination", _statement, _cursor -> readMaterialEntity(_cursor));
  }

  @Override
  public LiveData<List<CombinationBean>> getAllCombinations() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT `_id`, `thumbnail`, `json_data` FROM `combination` ORDER BY `update_time` DESC", 0);
    // name is not selected, so readCombination reads thumbnail from index 1 and json_data from
    // index 2.
    return createLiveData("combination", _statement, _cursor -> readCombination(_cursor));
  }

  @Override
  public LiveData<List<CombinationBean>> getCombinationByIds(int[] ids) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `_id`, `thumbnail`, `json_data` FROM `combination` WHERE `_id` IN (");
    final int _inputSize = ids.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ORDER BY `update_time` DESC");
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_stringBuilder.toString(), _inputSize);
    int _argIndex = 1;
    for (int _item : ids) {
      _statement.bindLong(_argIndex, _item);
      _argIndex++;
    }
    return createLiveData("combination", _statement, _cursor -> readCombination(_cursor));
  }

  /**
   * Runs on the calling thread and returns the stored flag as an int, 1 for true and 0 for false.
   * An id with no row also yields 0, so a caller cannot tell a missing combination from one that
   * needs no photo.
   */
  @Override
  public int getCombinationNeedPhoto(int id) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT `need_photo` FROM `combination` WHERE `_id` = ?", 1);
    _statement.bindLong(1, id);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      // Closes the cursor first, then returns the statement to Room's pool; the statement must not
      // be used after release.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insertCombination(CombinationDatabaseEntity entity) {
    __db.beginTransaction();
    try {
      // The same transaction rule as insertSticker applies.
      __insertionAdapterOfCombinationDatabaseEntity.insert(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteCombination(List<CombinationDatabaseEntity> entities) {
    __db.beginTransaction();
    try {
      // Entities whose _id has no row are passed over without error.
      __deletionAdapterOfCombinationDatabaseEntity.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Cursor getCombinationCountCursorById(int id) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM `combination` WHERE `_id` = ?", 1);
    _statement.bindLong(1, id);
    // The returned cursor holds one row with the number of combination rows carrying that _id.
    return __db.query(_statement);
  }

  @Override
  public Cursor getCombinationCountCursor() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM `combination`", 0);
    return __db.query(_statement);
  }

  /**
   * Expects _id, name and thumbnail at indexes 0 to 2; the thumbnail value is stored in imageUrl.
   */
  private static MaterialEntity readMaterialEntity(Cursor cursor) {
    final MaterialEntity item = new MaterialEntity();
    item.id = cursor.getInt(0);
    item.name = cursor.getString(1);
    item.imageUrl = cursor.getString(2);
    return item;
  }

  /**
   * The sticker _id becomes categoryId, and json_data is handed to StickerConverter, which turns
   * it into the page's material list.
   */
  private static StickerPageBean readStickerPage(Cursor cursor) {
    final StickerPageBean item = new StickerPageBean();
    item.categoryId = cursor.getInt(0);
    item.tabThumbnail = cursor.getString(1);
    item.materialList = StickerConverter.JsonDataToStickerList(cursor.getString(2));
    return item;
  }

  /**
   * Expects _id, name, thumbnail and json_data at indexes 0 to 3; json_data is kept as the raw
   * string.
   */
  private static StickerOrTemplateBean readTemplate(Cursor cursor) {
    final StickerOrTemplateBean item = new StickerOrTemplateBean();
    item.id = cursor.getInt(0);
    item.name = cursor.getString(1);
    item.thumbnail = cursor.getString(2);
    item.jsonData = cursor.getString(3);
    return item;
  }

  /**
   * Expects _id, thumbnail and json_data at indexes 0 to 2.
   */
  private static CombinationBean readCombination(Cursor cursor) {
    final CombinationBean item = new CombinationBean();
    item.id = cursor.getInt(0);
    item.thumbnail = cursor.getString(1);
    item.jsonData = cursor.getString(2);
    return item;
  }

  /**
   * Builds one item from the cursor's current row. createLiveData calls it once per row after
   * moveToNext, so it must read and must not move the cursor.
   */
  private interface RowReader<T> {
    T read(Cursor cursor);
  }

  /**
   * The query runs on Room's background executor while the LiveData is observed, and again each
   * time the table changes.
   */
  private <T> LiveData<List<T>> createLiveData(final String table, final RoomSQLiteQuery _statement,
                                               final RowReader<T> reader) {
    // ComputableLiveData runs compute when the LiveData becomes active and again after each
    // invalidate, and delivers the result to observers.
    return new ComputableLiveData<List<T>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<T> compute() {
        // Registers the observer lazily on the first compute, and only once. The field keeps a
        // strong reference because addWeakObserver holds it weakly; without the field it could be
        // collected and updates would stop.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer(table) {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              // invalidate schedules a new compute, which re-reads the whole result rather than
              // applying a change.
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // Every compute reuses the same statement with the same bound arguments.
        final Cursor _cursor = __db.query(_statement);
        try {
          // The list is sized to the row count; an empty result gives an empty list, not null.
          final List<T> _result = new ArrayList<T>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(reader.read(_cursor));
          }
          return _result;
        } finally {
          // Only the cursor is closed here; the statement stays live for later recomputes.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled statement is released only when this wrapper is garbage-collected, so it
        // stays available for as long as a compute might still run.
        _statement.release();
      }
    }.getLiveData();
  }
}
