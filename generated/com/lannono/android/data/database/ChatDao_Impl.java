/*
 * Stores chat summaries in an SQLite table through Room. The constructor builds one reusable
 * statement holder for each kind of write: insert, delete by key, update by key, and delete-all.
 * The public methods run those holders inside a transaction on the shared RoomDatabase. Inserts
 * and updates bind all eleven columns in one fixed order, while delete and update find a row by
 * chatId together with chatType. Reads bind a pooled query, copy each cursor row into a ChatEntity
 * through its setters, and return either a list sorted by time or a single entity or null.
 */
package com.lannono.android.data.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps ChatEntity fields to the `tbl_chat` table of the given RoomDatabase. Each write runs in its
 * own transaction, and each read closes its cursor and releases its pooled statement in a finally
 * block.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ChatDao_Impl implements ChatDao {
  // Every adapter, shared statement and query in this class runs against this database, which also
  // supplies the begin, mark-successful and end calls that wrap each write.
  private final RoomDatabase __db;

  // Holds the INSERT OR REPLACE statement; the adapter compiles it when first needed and rebinds
  // fresh values on each insert.
  private final EntityInsertionAdapter<ChatEntity> __insertionAdapterOfChatEntity;

  // Only the entity's chatId and chatType take part in the delete; its other fields are ignored.
  private final EntityDeletionOrUpdateAdapter<ChatEntity> __deletionAdapterOfChatEntity;

  // Rewrites every column of the row matched by chatId and chatType, and reports how many rows
  // changed.
  private final EntityDeletionOrUpdateAdapter<ChatEntity> __updateAdapterOfChatEntity;

  // Acquired at the start of deleteAll and handed back in its finally block, so the compiled
  // statement can be reused by the next call.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Only builds the holders; each statement's SQL comes from its createQuery override when the
  // holder first compiles it.
  public ChatDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChatEntity = new EntityInsertionAdapter<ChatEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means a new row that collides with a stored one on a unique or primary key
        // removes the old row first, so inserting a chat that is already stored overwrites it
        // instead of failing. The eleven placeholders follow the column list order that bind
        // relies on.
        return "INSERT OR REPLACE INTO `tbl_chat`(`chatId`,`chatType`,`avatar`,`title`,`brief`,`time`,`status`,`unread`,`avatar1`,`avatar2`,`avatar3`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatEntity value) {
        // Placeholders are numbered from 1 in column order. chatId, time, status and unread are
        // primitives bound as longs. Each string column is bound as NULL when its getter returns
        // null, because bindString rejects null.
        stmt.bindLong(1, value.getChatId());
        if (value.getChatType() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getChatType());
        }
        if (value.getAvatar() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getAvatar());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getTitle());
        }
        if (value.getBrief() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getBrief());
        }
        stmt.bindLong(6, value.getTime());
        stmt.bindLong(7, value.getStatus());
        stmt.bindLong(8, value.getUnread());
        if (value.getAvatar1() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getAvatar1());
        }
        if (value.getAvatar2() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getAvatar2());
        }
        if (value.getAvatar3() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getAvatar3());
        }
      }
    };
    this.__deletionAdapterOfChatEntity = new EntityDeletionOrUpdateAdapter<ChatEntity>(__db) {
      @Override
      public String createQuery() {
        // Both key columns must match. A null chatType binds NULL, and because `chatType = NULL`
        // is never true in SQL, such an entity deletes nothing.
        return "DELETE FROM `tbl_chat` WHERE `chatId` = ? AND `chatType` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatEntity value) {
        stmt.bindLong(1, value.getChatId());
        if (value.getChatType() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getChatType());
        }
      }
    };
    this.__updateAdapterOfChatEntity = new EntityDeletionOrUpdateAdapter<ChatEntity>(__db) {
      @Override
      public String createQuery() {
        // The SET list writes all eleven columns, and the WHERE clause reuses the entity's own
        // chatId and chatType, so the key columns are set to the values they already hold. OR
        // REPLACE lets SQLite remove another row that a changed column would collide with on a
        // unique constraint, instead of aborting the update.
        return "UPDATE OR REPLACE `tbl_chat` SET `chatId` = ?,`chatType` = ?,`avatar` = ?,`title` = ?,`brief` = ?,`time` = ?,`status` = ?,`unread` = ?,`avatar1` = ?,`avatar2` = ?,`avatar3` = ? WHERE `chatId` = ? AND `chatType` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatEntity value) {
        stmt.bindLong(1, value.getChatId());
        if (value.getChatType() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getChatType());
        }
        if (value.getAvatar() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getAvatar());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getTitle());
        }
        if (value.getBrief() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getBrief());
        }
        stmt.bindLong(6, value.getTime());
        stmt.bindLong(7, value.getStatus());
        stmt.bindLong(8, value.getUnread());
        if (value.getAvatar1() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getAvatar1());
        }
        if (value.getAvatar2() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getAvatar2());
        }
        if (value.getAvatar3() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getAvatar3());
        }
        // Placeholders 12 and 13 belong to the WHERE clause. For example, an entity with chatId 7
        // and chatType "a" binds 7 and "a" at positions 1–2 and again at 12–13, so only that
        // stored row is rewritten.
        stmt.bindLong(12, value.getChatId());
        if (value.getChatType() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getChatType());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // With no WHERE clause, every row of tbl_chat is removed.
        final String _query = "DELETE FROM tbl_chat";
        return _query;
      }
    };
  }

  @Override
  public void insert(ChatEntity chat) {
    // If the adapter throws, setTransactionSuccessful is skipped and endTransaction rolls the
    // write back; otherwise endTransaction commits it.
    __db.beginTransaction();
    try {
      __insertionAdapterOfChatEntity.insert(chat);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(ChatEntity chat) {
    __db.beginTransaction();
    try {
      // handle returns the number of rows deleted, but this method discards it, so callers cannot
      // tell whether any row matched.
      __deletionAdapterOfChatEntity.handle(chat);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(ChatEntity chat) {
    __db.beginTransaction();
    try {
      int _total = 0;
      // handle returns the count of rows the UPDATE changed. It is 0 when no stored row has this
      // chatId and chatType, and in that case no row is created.
      _total += __updateAdapterOfChatEntity.handle(chat);
      __db.setTransactionSuccessful();
      // Returning inside try still runs the finally block, so the transaction ends, and commits
      // because it was marked successful, before the caller receives the count.
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The statement is acquired before the transaction opens and released only after it ends, so
    // it stays out of reuse while it runs.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // The affected-row count is ignored; on an already empty table this deletes 0 rows and
      // raises no error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  // Returns every chat whose status equals the argument, newest first by time. The result is an
  // empty list, never null, when nothing matches.
  @Override
  public List<ChatEntity> getChatList(int status) {
    // SQLite treats == the same as =. Rows with equal time come back in no guaranteed order among
    // themselves.
    final String _sql = "SELECT * FROM tbl_chat WHERE status == ? ORDER BY time DESC";
    // Takes a pooled query object with one argument slot; it is returned to the pool in the
    // finally block, after the cursor closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, status);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up by name once per call rather than once per row;
      // getColumnIndexOrThrow throws IllegalArgumentException if the result lacks one of these
      // columns.
      final int _cursorIndexOfChatId = _cursor.getColumnIndexOrThrow("chatId");
      final int _cursorIndexOfChatType = _cursor.getColumnIndexOrThrow("chatType");
      final int _cursorIndexOfAvatar = _cursor.getColumnIndexOrThrow("avatar");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfBrief = _cursor.getColumnIndexOrThrow("brief");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfUnread = _cursor.getColumnIndexOrThrow("unread");
      final int _cursorIndexOfAvatar1 = _cursor.getColumnIndexOrThrow("avatar1");
      final int _cursorIndexOfAvatar2 = _cursor.getColumnIndexOrThrow("avatar2");
      final int _cursorIndexOfAvatar3 = _cursor.getColumnIndexOrThrow("avatar3");
      // getCount sizes the list up front; with no matches it is 0 and the loop body never runs.
      final List<ChatEntity> _result = new ArrayList<ChatEntity>(_cursor.getCount());
      // The cursor starts before the first row, so the first moveToNext lands on row 0, and the
      // loop ends when it returns false past the last row.
      while(_cursor.moveToNext()) {
        final ChatEntity _item;
        // Each row gets a new entity; string columns stored as NULL come back from getString as
        // null.
        _item = new ChatEntity();
        final int _tmpChatId;
        _tmpChatId = _cursor.getInt(_cursorIndexOfChatId);
        _item.setChatId(_tmpChatId);
        final String _tmpChatType;
        _tmpChatType = _cursor.getString(_cursorIndexOfChatType);
        _item.setChatType(_tmpChatType);
        final String _tmpAvatar;
        _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
        _item.setAvatar(_tmpAvatar);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _item.setTitle(_tmpTitle);
        final String _tmpBrief;
        _tmpBrief = _cursor.getString(_cursorIndexOfBrief);
        _item.setBrief(_tmpBrief);
        final int _tmpTime;
        _tmpTime = _cursor.getInt(_cursorIndexOfTime);
        _item.setTime(_tmpTime);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        _item.setStatus(_tmpStatus);
        final int _tmpUnread;
        _tmpUnread = _cursor.getInt(_cursorIndexOfUnread);
        _item.setUnread(_tmpUnread);
        final String _tmpAvatar1;
        _tmpAvatar1 = _cursor.getString(_cursorIndexOfAvatar1);
        _item.setAvatar1(_tmpAvatar1);
        final String _tmpAvatar2;
        _tmpAvatar2 = _cursor.getString(_cursorIndexOfAvatar2);
        _item.setAvatar2(_tmpAvatar2);
        final String _tmpAvatar3;
        _tmpAvatar3 = _cursor.getString(_cursorIndexOfAvatar3);
        _item.setAvatar3(_tmpAvatar3);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ChatEntity getChat(int chatId, String chatType) {
    // Both columns must be equal. A null chatType binds NULL, which compares unequal to
    // everything, so in that case the method returns null.
    final String _sql = "SELECT * FROM tbl_chat WHERE chatId == ? AND chatType == ?";
    // Two argument slots: slot 1 takes chatId and slot 2 takes chatType.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, chatId);
    _argIndex = 2;
    if (chatType == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, chatType);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfChatId = _cursor.getColumnIndexOrThrow("chatId");
      final int _cursorIndexOfChatType = _cursor.getColumnIndexOrThrow("chatType");
      final int _cursorIndexOfAvatar = _cursor.getColumnIndexOrThrow("avatar");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfBrief = _cursor.getColumnIndexOrThrow("brief");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfUnread = _cursor.getColumnIndexOrThrow("unread");
      final int _cursorIndexOfAvatar1 = _cursor.getColumnIndexOrThrow("avatar1");
      final int _cursorIndexOfAvatar2 = _cursor.getColumnIndexOrThrow("avatar2");
      final int _cursorIndexOfAvatar3 = _cursor.getColumnIndexOrThrow("avatar3");
      final ChatEntity _result;
      // moveToFirst returns false on an empty result, which gives null. The query has no ORDER BY,
      // so if several rows match, only the one SQLite returns first is read.
      if(_cursor.moveToFirst()) {
        _result = new ChatEntity();
        final int _tmpChatId;
        _tmpChatId = _cursor.getInt(_cursorIndexOfChatId);
        _result.setChatId(_tmpChatId);
        final String _tmpChatType;
        _tmpChatType = _cursor.getString(_cursorIndexOfChatType);
        _result.setChatType(_tmpChatType);
        final String _tmpAvatar;
        _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
        _result.setAvatar(_tmpAvatar);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _result.setTitle(_tmpTitle);
        final String _tmpBrief;
        _tmpBrief = _cursor.getString(_cursorIndexOfBrief);
        _result.setBrief(_tmpBrief);
        final int _tmpTime;
        _tmpTime = _cursor.getInt(_cursorIndexOfTime);
        _result.setTime(_tmpTime);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        _result.setStatus(_tmpStatus);
        final int _tmpUnread;
        _tmpUnread = _cursor.getInt(_cursorIndexOfUnread);
        _result.setUnread(_tmpUnread);
        final String _tmpAvatar1;
        _tmpAvatar1 = _cursor.getString(_cursorIndexOfAvatar1);
        _result.setAvatar1(_tmpAvatar1);
        final String _tmpAvatar2;
        _tmpAvatar2 = _cursor.getString(_cursorIndexOfAvatar2);
        _result.setAvatar2(_tmpAvatar2);
        final String _tmpAvatar3;
        _tmpAvatar3 = _cursor.getString(_cursorIndexOfAvatar3);
        _result.setAvatar3(_tmpAvatar3);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Runs on every path, including the return of _result and any exception from the column
      // lookups, so neither the cursor nor the pooled query outlives the call.
      _cursor.close();
      _statement.release();
    }
  }
}
