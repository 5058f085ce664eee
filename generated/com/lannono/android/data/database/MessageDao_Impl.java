/*
 * Stores chat messages in an SQLite table through Room, built the same way as the chat store. The
 * constructor prepares one statement holder for each write, each write is wrapped in a transaction
 * on the shared RoomDatabase, and the read copies cursor rows back into MessageEntity objects
 * through their setters. Inserts and updates bind twelve columns in one fixed order. Delete and
 * update identify a message by uuid alone, while the read selects a chat's messages by chatId and
 * chatType. The delete-all statement and the read's query object are both borrowed from pools and
 * returned in finally blocks.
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
 * Applies the same pattern to MessageEntity and the `tbl_message` table, where writes match a
 * message by uuid alone.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MessageDao_Impl implements MessageDao {
  // Every adapter, shared statement and query here runs against this database, which also supplies
  // the transaction calls around each write.
  private final RoomDatabase __db;

  // Compiled when first needed and rebound with the fields of each message passed to insert.
  private final EntityInsertionAdapter<MessageEntity> __insertionAdapterOfMessageEntity;

  // Only the message's uuid takes part in the delete; every other field is ignored.
  private final EntityDeletionOrUpdateAdapter<MessageEntity> __deletionAdapterOfMessageEntity;

  // Overwrites all twelve columns of the row whose uuid matches, and reports how many rows
  // changed.
  private final EntityDeletionOrUpdateAdapter<MessageEntity> __updateAdapterOfMessageEntity;

  // Borrowed by deleteAll and handed back in its finally block so the compiled statement can be
  // reused.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public MessageDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMessageEntity = new EntityInsertionAdapter<MessageEntity>(__db) {
      @Override
      public String createQuery() {
        // Twelve placeholders follow the column list order that bind relies on. OR REPLACE makes a
        // message that collides with a stored one on a unique or primary key replace it rather
        // than fail.
        return "INSERT OR REPLACE INTO `tbl_message`(`uuid`,`cmid`,`chatId`,`chatType`,`chatTitle`,`fromId`,`fromName`,`fromAvatar`,`contentType`,`content`,`time`,`status`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MessageEntity value) {
        // uuid is a string, so it may be null and is then bound as NULL. cmid, chatId, fromId,
        // time and status are primitives bound as longs.
        if (value.getUuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUuid());
        }
        stmt.bindLong(2, value.getCmid());
        stmt.bindLong(3, value.getChatId());
        if (value.getChatType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getChatType());
        }
        if (value.getChatTitle() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getChatTitle());
        }
        stmt.bindLong(6, value.getFromId());
        if (value.getFromName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getFromName());
        }
        if (value.getFromAvatar() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getFromAvatar());
        }
        if (value.getContentType() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getContentType());
        }
        if (value.getContent() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getContent());
        }
        stmt.bindLong(11, value.getTime());
        stmt.bindLong(12, value.getStatus());
      }
    };
    this.__deletionAdapterOfMessageEntity = new EntityDeletionOrUpdateAdapter<MessageEntity>(__db) {
      @Override
      public String createQuery() {
        // Only uuid identifies the row. A null uuid makes the condition `uuid = NULL`, which no
        // row satisfies, so nothing is deleted.
        return "DELETE FROM `tbl_message` WHERE `uuid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MessageEntity value) {
        if (value.getUuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUuid());
        }
      }
    };
    this.__updateAdapterOfMessageEntity = new EntityDeletionOrUpdateAdapter<MessageEntity>(__db) {
      @Override
      public String createQuery() {
        // The WHERE placeholder 13 receives the same value as placeholder 1, so update never
        // changes a message's uuid; every other column is overwritten with the entity's current
        // values.
        return "UPDATE OR REPLACE `tbl_message` SET `uuid` = ?,`cmid` = ?,`chatId` = ?,`chatType` = ?,`chatTitle` = ?,`fromId` = ?,`fromName` = ?,`fromAvatar` = ?,`contentType` = ?,`content` = ?,`time` = ?,`status` = ? WHERE `uuid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MessageEntity value) {
        if (value.getUuid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUuid());
        }
        stmt.bindLong(2, value.getCmid());
        stmt.bindLong(3, value.getChatId());
        if (value.getChatType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getChatType());
        }
        if (value.getChatTitle() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getChatTitle());
        }
        stmt.bindLong(6, value.getFromId());
        if (value.getFromName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getFromName());
        }
        if (value.getFromAvatar() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getFromAvatar());
        }
        if (value.getContentType() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getContentType());
        }
        if (value.getContent() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getContent());
        }
        stmt.bindLong(11, value.getTime());
        stmt.bindLong(12, value.getStatus());
        // Bound separately from placeholder 1 because SQLite numbers each ? on its own, even when
        // both carry the uuid.
        if (value.getUuid() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getUuid());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // With no WHERE clause, every row of tbl_message is removed.
        final String _query = "DELETE FROM tbl_message";
        return _query;
      }
    };
  }

  @Override
  public void insert(MessageEntity message) {
    // If the adapter throws, the transaction is never marked successful and endTransaction rolls
    // the write back; otherwise it commits.
    __db.beginTransaction();
    try {
      __insertionAdapterOfMessageEntity.insert(message);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(MessageEntity message) {
    __db.beginTransaction();
    try {
      // The deleted-row count from handle is discarded, so a uuid that matched nothing goes
      // unnoticed.
      __deletionAdapterOfMessageEntity.handle(message);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(MessageEntity message) {
    __db.beginTransaction();
    try {
      int _total = 0;
      // handle returns 0 when no stored message has this uuid, including when uuid is null. In
      // that case the message is not inserted.
      _total += __updateAdapterOfMessageEntity.handle(message);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // Acquired before the transaction opens and released only after endTransaction, so the
    // statement is not reused while it runs.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  // Returns all messages of one chat, matched by chatId and chatType, oldest first by time. The
  // result is an empty list when nothing matches, and a null chatType matches nothing.
  @Override
  public List<MessageEntity> getChatMessageList(int chatId, String chatType) {
    // Rows with equal time come back in no guaranteed order among themselves.
    final String _sql = "SELECT * FROM tbl_message WHERE chatId == ? AND chatType == ? ORDER BY time ASC";
    // Pooled query object with two argument slots: slot 1 takes chatId and slot 2 takes chatType.
    // It is released in the finally block.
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
      // Positions are resolved once per call; getColumnIndexOrThrow throws
      // IllegalArgumentException if a named column is absent from the result.
      final int _cursorIndexOfUuid = _cursor.getColumnIndexOrThrow("uuid");
      final int _cursorIndexOfCmid = _cursor.getColumnIndexOrThrow("cmid");
      final int _cursorIndexOfChatId = _cursor.getColumnIndexOrThrow("chatId");
      final int _cursorIndexOfChatType = _cursor.getColumnIndexOrThrow("chatType");
      final int _cursorIndexOfChatTitle = _cursor.getColumnIndexOrThrow("chatTitle");
      final int _cursorIndexOfFromId = _cursor.getColumnIndexOrThrow("fromId");
      final int _cursorIndexOfFromName = _cursor.getColumnIndexOrThrow("fromName");
      final int _cursorIndexOfFromAvatar = _cursor.getColumnIndexOrThrow("fromAvatar");
      final int _cursorIndexOfContentType = _cursor.getColumnIndexOrThrow("contentType");
      final int _cursorIndexOfContent = _cursor.getColumnIndexOrThrow("content");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      // Pre-sized from the row count; with no matches the list stays empty and is still returned,
      // not null.
      final List<MessageEntity> _result = new ArrayList<MessageEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MessageEntity _item;
        _item = new MessageEntity();
        final String _tmpUuid;
        _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
        _item.setUuid(_tmpUuid);
        final int _tmpCmid;
        // cmid, chatId and fromId are bound as longs on write and read back here with getInt into
        // the int locals the setters take.
        _tmpCmid = _cursor.getInt(_cursorIndexOfCmid);
        _item.setCmid(_tmpCmid);
        final int _tmpChatId;
        _tmpChatId = _cursor.getInt(_cursorIndexOfChatId);
        _item.setChatId(_tmpChatId);
        final String _tmpChatType;
        _tmpChatType = _cursor.getString(_cursorIndexOfChatType);
        _item.setChatType(_tmpChatType);
        final String _tmpChatTitle;
        _tmpChatTitle = _cursor.getString(_cursorIndexOfChatTitle);
        _item.setChatTitle(_tmpChatTitle);
        final int _tmpFromId;
        _tmpFromId = _cursor.getInt(_cursorIndexOfFromId);
        _item.setFromId(_tmpFromId);
        final String _tmpFromName;
        _tmpFromName = _cursor.getString(_cursorIndexOfFromName);
        _item.setFromName(_tmpFromName);
        final String _tmpFromAvatar;
        _tmpFromAvatar = _cursor.getString(_cursorIndexOfFromAvatar);
        _item.setFromAvatar(_tmpFromAvatar);
        final String _tmpContentType;
        _tmpContentType = _cursor.getString(_cursorIndexOfContentType);
        _item.setContentType(_tmpContentType);
        final String _tmpContent;
        _tmpContent = _cursor.getString(_cursorIndexOfContent);
        _item.setContent(_tmpContent);
        final int _tmpTime;
        _tmpTime = _cursor.getInt(_cursorIndexOfTime);
        _item.setTime(_tmpTime);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        _item.setStatus(_tmpStatus);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs whether the loop finishes or a read throws, closing the cursor and then returning the
      // query object to its pool.
      _cursor.close();
      _statement.release();
    }
  }
}
