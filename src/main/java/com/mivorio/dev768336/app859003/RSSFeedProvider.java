/*
 * Stores RSS channels and their entries in a two-table SQLite database and serves them through
 * content URIs, which the static UriMatcher turns into integer codes for each operation. Entry
 * inserts look for an existing row first, by guid within the channel and then by title and thumb,
 * and update that row instead of adding a duplicate; channel inserts look for a row with the same
 * title and link. The database helper is created lazily through getDatabaseHelper, and its
 * constructor sets the shared thumbnailDir and trims old entries. An insert that stores a
 * thumbnail needs thumbnailDir, so the helper must exist before it. New entries with a thumbnail
 * get a file path in _data, and openFile serves that file for single-entry URIs.
 */
package com.mivorio.dev768336.app859003;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RSSFeedProvider
  extends SQLiteContentProvider
{
  /**
   * Match codes are 1 for all channels, 2 for one channel, 7 for a channel icon, 3 for all
   * entries, 4 for one entry and 5 for the entries of one channel; in every "#" pattern the id is
   * path segment 1.
   */
  private static final UriMatcher uriMatcher;
  /**
   * Identity map of the channel columns a client may name in list queries; SQLiteQueryBuilder
   * rejects projection columns that are not in the map.
   */
  private static HashMap<String, String> channelProjection;
  /**
   * Set by the helper's constructor and shared by insertInTransaction and the helper's own
   * cleanup.
   */
  private static File thumbnailDir;
  private static HashMap<String, String> entryProjection;
  private RSSFeedDatabaseHelper dbHelper;

  static
  {
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    uriMatcher.addURI("com.mivorio.dev768336.app859003.provider.RSSFeed", "channels", 1);
    uriMatcher.addURI("com.mivorio.dev768336.app859003.provider.RSSFeed", "channels/#", 2);
    uriMatcher.addURI("com.mivorio.dev768336.app859003.provider.RSSFeed", "channels/#/icon", 7);
    uriMatcher.addURI("com.mivorio.dev768336.app859003.provider.RSSFeed", "entries", 3);
    uriMatcher.addURI("com.mivorio.dev768336.app859003.provider.RSSFeed", "entries/#", 4);
    uriMatcher.addURI("com.mivorio.dev768336.app859003.provider.RSSFeed", "entrieslist/#", 5);
    channelProjection = new HashMap<>();
    channelProjection.put("_id", "_id");
    channelProjection.put("title", "title");
    channelProjection.put("last_update", "last_update");
    channelProjection.put("link", "link");
    entryProjection = new HashMap<>();
    entryProjection.put("_id", "_id");
    entryProjection.put("channel_id", "channel_id");
    entryProjection.put("title", "title");
    entryProjection.put("description", "description");
    entryProjection.put("summary", "summary");
    entryProjection.put("content", "content");
    entryProjection.put("guid", "guid");
    entryProjection.put("link", "link");
    entryProjection.put("pubdate", "pubdate");
    entryProjection.put("updated", "updated");
    entryProjection.put("author", "author");
    entryProjection.put("thumb", "thumb");
    entryProjection.put("has_been_read", "has_been_read");
    entryProjection.put("last_update", "last_update");
    entryProjection.put("media_link", "media_link");
    entryProjection.put("_data", "_data");
  }

  /**
   * Column 0 is _id in the channel table, so this returns the id of the first row matching both
   * title and link, or null if none does. Each column is UNIQUE in the schema, so a channel that
   * shares only one of them fails at insert time instead.
   */
  private static Long findChannelId(SQLiteDatabase db, String title, String link)
  {
    Cursor cursor = null;
    try
    {
      cursor = db.rawQuery("SELECT * FROM rssfeed_channel WHERE title=? AND link=?", new String[] { title, link });
      if (cursor.moveToFirst())
        return cursor.getLong(0);
      return null;
    }
    finally
    {
      if (cursor != null)
        cursor.close();
    }
  }

  /**
   * Returns null at once for a null or empty guid. Otherwise title is added as a third filter when
   * it is non-null, so guid "g1", channel 5 and title "News" bind ["g1", "5", "News"]. A match
   * comes back as a map of every column read as a string.
   */
  private static Map<String, String> findEntryByGuid(SQLiteDatabase db, long channelId, String guid, String title)
  {
    Map<String, String> entry = null;
    Cursor cursor = null;
    if ((guid != null) && (guid.length() > 0))
    {
      try
      {
        List<String> args = new ArrayList<>();
        args.add(guid);
        args.add(Long.toString(channelId));
        String sql = "SELECT * FROM rssfeed_entry WHERE guid=? AND channel_id=?";
        if (title != null)
        {
          args.add(title);
          sql = "SELECT * FROM rssfeed_entry WHERE guid=? AND channel_id=?" + " AND title=?";
        }
        cursor = db.rawQuery(sql, args.toArray(new String[args.size()]));
        if (cursor.moveToFirst())
        {
          entry = new HashMap<>();
          entry.put("_id", Long.toString(cursor.getLong(0)));
          entry.put("updated", cursor.getString(cursor.getColumnIndexOrThrow("updated")));
          // Starts at 1 because column 0 (_id) was stored above as a decimal string; "updated" is
          // written again here with the same value.
          for (int i = 1; i < cursor.getColumnCount(); i++)
            entry.put(cursor.getColumnName(i), cursor.getString(i));
        }
      }
      finally
      {
        if (cursor != null)
          cursor.close();
      }
    }
    return entry;
  }

  /**
   * Fallback match on title, channel and thumb, with pubdate added only when it is non-null. An
   * empty thumb therefore matches other entries whose thumb is also empty.
   */
  private static Map<String, String> findEntryByTitleAndThumb(SQLiteDatabase db, long channelId, String title, String pubdate, String thumb)
  {
    Cursor cursor = null;
    Map<String, String> entry = null;
    try
    {
      List<String> args = new ArrayList<>();
      args.add(title);
      args.add(Long.toString(channelId));
      args.add(thumb);
      String sql = "SELECT * FROM rssfeed_entry WHERE title=? AND channel_id=? AND thumb=?";
      if (pubdate != null)
      {
        args.add(pubdate);
        sql = "SELECT * FROM rssfeed_entry WHERE title=? AND channel_id=? AND thumb=?" + " AND pubdate=?";
      }
      cursor = db.rawQuery(sql, args.toArray(new String[args.size()]));
      if (cursor.moveToFirst())
      {
        entry = new HashMap<>();
        entry.put("_id", Long.toString(cursor.getLong(0)));
        entry.put("updated", cursor.getString(cursor.getColumnIndexOrThrow("updated")));
        for (int i = 1; i < cursor.getColumnCount(); i++)
          entry.put(cursor.getColumnName(i), cursor.getString(i));
      }
    }
    finally
    {
      if (cursor != null)
        cursor.close();
    }
    return entry;
  }

  /**
   * Stored values are strings read from the cursor, but ContentValues may hold other types, so a
   * string "0" against a Boolean false counts as changed. Two nulls count as equal, and a single
   * null counts as changed. The loop checks every key even after it finds a change, which does not
   * alter the result.
   */
  private static boolean hasChangedFields(Map<String, String> stored, ContentValues values, List<String> keys)
  {
    boolean changed = false;
    for (String key : keys)
    {
      Object oldValue = stored.get(key);
      Object newValue = values.get(key);
      if ((oldValue != null) && (newValue != null) ? !oldValue.equals(newValue) : oldValue != newValue)
        changed = true;
    }
    return changed;
  }

  @Override
  public final int deleteInTransaction(Uri uri, String selection, String[] selectionArgs)
  {
    SQLiteDatabase db = this.openHelper.getWritableDatabase();
    String table;
    // single-item URIs restrict the selection to their id, then fall through to the table
    switch (uriMatcher.match(uri))
    {
    case 2:
      // For example, entries/12 with selection "has_been_read=1" becomes "_id=12 AND
      // (has_been_read=1)". Codes 5 and 7 reach the default case and throw.
      selection = "_id=" + uri.getPathSegments().get(1) + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
    case 1:
      table = "rssfeed_channel";
      break;
    case 4:
      selection = "_id=" + uri.getPathSegments().get(1) + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
    case 3:
      table = "rssfeed_entry";
      break;
    default:
      throw new IllegalArgumentException("Unknown URI " + uri);
    }
    int count = db.delete(table, selection, selectionArgs);
    // Observers of the request URI are notified even when no row was deleted.
    notifyChange(uri);
    return count;
  }

  @Override
  public final SQLiteOpenHelper getDatabaseHelper(Context context)
  {
    // The helper is built once per provider instance, so its constructor's side effects (setting
    // thumbnailDir and trimming entries) also run once.
    if (this.dbHelper == null)
      this.dbHelper = new RSSFeedDatabaseHelper(context);
    return this.dbHelper;
  }

  @Override
  public String getType(Uri uri)
  {
    // Code 5 leaves the switch and gets the same directory type as code 3; code 7 throws like an
    // unmatched URI.
    switch (uriMatcher.match(uri))
    {
    default:
      throw new IllegalArgumentException("Unknown URI " + uri);
    case 1:
      return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.channel";
    case 2:
      return "vnd.android.cursor.item/vnd.mivorio.rssfeed.channel";
    case 3:
      return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";
    case 4:
      return "vnd.android.cursor.item/vnd.mivorio.rssfeed.entry";
    case 5:
    }
    return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";
  }

  @Override
  public final Uri insertInTransaction(Uri uri, ContentValues initialValues)
  {
    // has_date is a control flag, not a column: it defaults to true, and false makes the fallback
    // lookup ignore pubdate. It is removed from the copy below so that it is never written to the
    // table.
    Boolean hasDate = initialValues != null ? initialValues.getAsBoolean("has_date") : null;
    if (hasDate == null)
      hasDate = true;
    ContentValues values;
    if (initialValues != null)
      values = new ContentValues(initialValues);
    else
      values = new ContentValues();
    if (values.containsKey("has_date"))
      values.remove("has_date");
    int match = uriMatcher.match(uri);
    SQLiteDatabase db = this.openHelper.getWritableDatabase();
    // Code 1 (channels) skips this block and continues at the channel defaults below; any code
    // other than 1 or 3 throws.
    if (match != 1)
    {
      if (match != 3)
        throw new IllegalArgumentException("Unknown URI " + uri);
      // Missing columns get defaults, so that the duplicate lookups and the comparisons in
      // hasChangedFields always have a value to work with.
      if (!values.containsKey("channel_id"))
        values.put("channel_id", 0);
      if (!values.containsKey("title"))
        values.put("title", Resources.getSystem().getString(android.R.string.untitled));
      if (!values.containsKey("description"))
        values.put("description", "");
      if (!values.containsKey("summary"))
        values.put("summary", "");
      if (!values.containsKey("content"))
        values.put("content", "");
      if (!values.containsKey("link"))
        values.put("link", "");
      if (!values.containsKey("pubdate"))
        values.put("pubdate", DateFormatter.getCurrentDate());
      if (!values.containsKey("updated"))
        values.put("updated", "");
      if (!values.containsKey("thumb"))
        values.put("thumb", "");
      if (!values.containsKey("has_been_read"))
        values.put("has_been_read", false);
      // Evaluated after the default is filled in, so an absent "updated" counts as not updated.
      boolean hasUpdated = !values.get("updated").equals("");
      if (!values.containsKey("media_link"))
        values.put("media_link", "");
      if (!values.containsKey("guid"))
        values.put("guid", "");
      // An empty last_update is replaced just like a missing one, so stored entries always carry a
      // time from DateFormatter.
      if ((!values.containsKey("last_update")) || (values.get("last_update").equals("")))
        values.put("last_update", DateFormatter.getCurrentDate());
      Long channelId = values.getAsLong("channel_id");
      String title = (String)values.get("title");
      String guid = (String)values.get("guid");
      String thumb = (String)values.get("thumb");
      // Guid lookup comes first; the title and thumb lookup runs only if it finds nothing.
      Map<String, String> existing = findEntryByGuid(db, channelId, guid, title);
      Long existingId = null;
      if (existing == null)
      {
        // With has_date false the pubdate is passed as null, so a repeated title and thumb matches
        // whatever date is stored.
        String pubdate = hasDate ? (String)values.get("pubdate") : null;
        existing = findEntryByTitleAndThumb(db, channelId, title, pubdate, thumb);
      }
      if (existing == null)
      {
        try
        {
          // An IllegalStateException for a failed insert is caught below, so callers get null
          // instead of an exception.
          long rowId = db.insert("rssfeed_entry", "title", values);
          if (rowId < 0L)
            throw new IllegalStateException("could not insert content values: " + values);
          Uri entryUri = ContentUris.withAppendedId(ProviderUris.EntryUris.CONTENT_URI, rowId);
          // entries with a thumbnail get a cache file path in _data, served by openFile
          if ((thumb != null) && (!thumb.equals("")))
          {
            if (!thumbnailDir.exists())
              thumbnailDir.mkdirs();
            // The path contains the new row id, which is why _data is written by a second update
            // after the insert rather than by the insert itself.
            values.put("_data", new File(thumbnailDir, "thumb_" + rowId + ".bmp").getPath());
          }
          else
          {
            values.put("_data", "");
          }
          db.update("rssfeed_entry", values, "_id=?", new String[] { String.valueOf(rowId) });
          assert entryUri != null;
          notifyChange(entryUri);
          return entryUri;
        }
        catch (Exception e)
        {
          // the entry could not be stored: no row, as insert reports it
          return null;
        }
      }
      else
      {
        // The matched row is updated with the full values, which include every default filled in
        // above, such as has_been_read false unless the caller set it; _data is not in values
        // here, so the stored path stays as it was.
        String id = existing.get("_id");
        if (id != null)
          existingId = Long.valueOf(id);
        // When the incoming entry has a non-empty "updated", the row is always overwritten,
        // whether or not the other fields differ.
        if ((hasUpdated) && (existingId != null))
        {
          String storedUpdated = existing.get("updated");
          String newUpdated = (String)values.get("updated");
          Uri entryUri = ContentUris.withAppendedId(ProviderUris.EntryUris.CONTENT_URI, existingId);
          db.update("rssfeed_entry", values, "_id=?", new String[] { String.valueOf(existingId) });
          assert entryUri != null;
          // observers are told only when the entry's "updated" value changed
          if ((storedUpdated == null) || (!storedUpdated.equals(newUpdated)))
            notifyChange(entryUri);
          return entryUri;
        }
        // Only changes to these main fields notify observers. For example, an entry whose
        // description alone differs is rewritten without a notification.
        boolean mainFieldsChanged = hasChangedFields(existing, values, Arrays.asList("title", "pubdate", "updated", "thumb", "media_link"));
        if ((mainFieldsChanged) || (hasChangedFields(existing, values, Arrays.asList("description", "summary", "content", "link", "author", "last_update"))))
        {
          Uri entryUri = ContentUris.withAppendedId(ProviderUris.EntryUris.CONTENT_URI, existingId);
          db.update("rssfeed_entry", values, "_id=?", new String[] { String.valueOf(existingId) });
          assert entryUri != null;
          if (mainFieldsChanged)
            notifyChange(entryUri);
          return entryUri;
        }
      }
      // Nothing differed, so the existing entry's URI is returned without a write or a
      // notification.
      return ContentUris.withAppendedId(ProviderUris.EntryUris.CONTENT_URI, existingId);
    }
    // Channel defaults; unlike entries, a missing last_update is stored as an empty string.
    if (!values.containsKey("title"))
      values.put("title", Resources.getSystem().getString(android.R.string.untitled));
    if (!values.containsKey("link"))
      values.put("link", "");
    if (!values.containsKey("last_update"))
      values.put("last_update", "");
    // An existing channel is returned as it is; the incoming values are not written to it and no
    // notification is sent.
    Long channelId = findChannelId(db, (String)values.get("title"), (String)values.get("link"));
    if (channelId == null)
    {
      long rowId = db.insert("rssfeed_channel", "title", values);
      if (rowId < 0L)
        throw new IllegalStateException("could not insert content values: " + values);
      Uri channelUri = ContentUris.withAppendedId(ProviderUris.ChannelUris.CONTENT_URI, rowId);
      assert channelUri != null;
      notifyChange(channelUri);
      return channelUri;
    }
    return ContentUris.withAppendedId(ProviderUris.ChannelUris.CONTENT_URI, channelId);
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode)
    throws FileNotFoundException
  {
    // Only code 4 passes. openFileHelper reads the row's _data column through query, which has no
    // projection map for code 4, so _data is always readable there.
    switch (uriMatcher.match(uri))
    {
    default:
      throw new IllegalArgumentException("openFile only supported for entry id");
    case 4:
    }
    try
    {
      return openFileHelper(uri, mode);
    }
    catch (FileNotFoundException e)
    {
      // The rethrown exception has no message, so the path that failed is not passed on to the
      // caller.
      throw new FileNotFoundException();
    }
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    // Codes 2 and 4 set no projection map, so single-row queries accept any column name.
    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
    String defaultOrder;
    switch (uriMatcher.match(uri))
    {
    case 1:
      builder.setTables("rssfeed_channel");
      builder.setProjectionMap(channelProjection);
      defaultOrder = null;
      break;
    case 2:
      builder.setTables("rssfeed_channel");
      builder.appendWhere("_id=" + uri.getPathSegments().get(1));
      defaultOrder = null;
      break;
    case 3:
      builder.setTables("rssfeed_entry");
      builder.setProjectionMap(entryProjection);
      // pubdate is a TEXT column, so this default orders rows by string comparison; a caller's
      // non-empty sortOrder replaces it.
      defaultOrder = "pubdate DESC";
      break;
    case 4:
      builder.setTables("rssfeed_entry");
      builder.appendWhere("_id=" + uri.getPathSegments().get(1));
      defaultOrder = null;
      break;
    case 5:
      builder.setTables("rssfeed_entry");
      builder.appendWhere("channel_id=" + uri.getPathSegments().get(1));
      builder.setProjectionMap(entryProjection);
      defaultOrder = "pubdate DESC";
      break;
    default:
      throw new IllegalArgumentException("Unknown URI " + uri);
    }
    if (TextUtils.isEmpty(sortOrder))
      sortOrder = defaultOrder;
    Cursor cursor = builder.query(this.openHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
    // Ties the cursor to the request URI, so notifyChange calls in the insert, update and delete
    // methods reach clients holding this cursor.
    cursor.setNotificationUri(getContext().getContentResolver(), uri);
    return cursor;
  }

  @Override
  public final int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs)
  {
    SQLiteDatabase db = this.openHelper.getWritableDatabase();
    String table;
    // single-item URIs restrict the selection to their id, then fall through to the table
    switch (uriMatcher.match(uri))
    {
    case 2:
      // The selection is combined in the same way as in deleteInTransaction, and codes 5 and 7 are
      // rejected in the same way.
      selection = "_id=" + uri.getPathSegments().get(1) + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
    case 1:
      table = "rssfeed_channel";
      break;
    case 4:
      selection = "_id=" + uri.getPathSegments().get(1) + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
    case 3:
      table = "rssfeed_entry";
      break;
    default:
      throw new IllegalArgumentException("Unknown URI " + uri);
    }
    int count = db.update(table, values, selection, selectionArgs);
    notifyChange(uri);
    return count;
  }

  /**
   * Owns the schema and its upgrades, and on construction sets thumbnailDir and trims each
   * channel's oldest entries.
   */
  private static final class RSSFeedDatabaseHelper extends SQLiteOpenHelper
  {
    RSSFeedDatabaseHelper(Context context)
    {
      super(context, "rssfeed.db", null, 4);
      RSSFeedProvider.thumbnailDir = context.getExternalCacheDir();
      // trimOldEntries opens the writable database, so onCreate or onUpgrade runs here, while the
      // provider first builds its helper.
      trimOldEntries();
    }

    /**
     * Deletes every file directly inside the cache directory, not only the thumb_ files; nothing
     * happens if the directory is not there.
     */
    private static void deleteCachedThumbnails()
    {
      if (RSSFeedProvider.thumbnailDir.isDirectory())
      {
        String[] names = RSSFeedProvider.thumbnailDir.list();
        for (int i = 0; i < names.length; i++)
          new File(RSSFeedProvider.thumbnailDir, names[i]).delete();
      }
    }

    /**
     * For each channel with more than 200 entries, deletes the cached _data files and then the
     * rows of every entry after the newest 100 by pubdate. For example, 250 entries leave 100, and
     * 150 rows and their files are removed.
     */
    private void trimOldEntries()
    {
      SQLiteDatabase db = getWritableDatabase();
      Cursor entries = null;
      Cursor channels = db.rawQuery("SELECT * FROM rssfeed_channel", null);
      if ((channels != null) && (channels.moveToFirst()))
      {
        do
        {
          long channelId = channels.getLong(0);
          String countSql = "SELECT COUNT(*) FROM rssfeed_entry WHERE channel_id=" + channelId;
          // once a channel holds more than 200 entries, only the newest 100 are kept
          if (DatabaseUtils.longForQuery(db, countSql, null) > 200L)
          {
            // LIMIT -1 OFFSET 100 selects every row after the first 100 in pubdate DESC order; the
            // same subquery is used for the DELETE below, so the files removed belong to the rows
            // removed.
            entries = db.rawQuery("SELECT * FROM rssfeed_entry WHERE _id in( SELECT _id FROM rssfeed_entry WHERE channel_id=" + channelId + " ORDER BY pubdate DESC LIMIT -1 OFFSET 100)", null);
            if (entries.moveToFirst())
            {
              do
              {
                int dataIndex = entries.getColumnIndex("_data");
                if (dataIndex != -1)
                {
                  File file = new File(entries.getString(dataIndex));
                  if (file.exists())
                    file.delete();
                }
              }
              while (entries.moveToNext());
            }
            entries.close();
            db.execSQL("DELETE FROM rssfeed_entry WHERE _id in( SELECT _id FROM rssfeed_entry WHERE channel_id=" + channelId + " ORDER BY pubdate DESC LIMIT -1 OFFSET 100)");
          }
        }
        while (channels.moveToNext());
      }
      if (channels != null)
        channels.close();
      if (entries != null)
        entries.close();
    }

    @Override
    public final void onCreate(SQLiteDatabase db)
    {
      // title and link are each UNIQUE, which is why findChannelId and the insert path both depend
      // on the pair.
      db.execSQL("CREATE TABLE rssfeed_channel (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT UNIQUE,link TEXT UNIQUE,last_update TEXT);");
      db.execSQL("CREATE TABLE rssfeed_entry (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER,title TEXT,description TEXT,summary TEXT,content TEXT,link TEXT,pubdate TEXT,updated TEXT,author TEXT,thumb TEXT,has_been_read boolean,media_link TEXT,guid TEXT,last_update TEXT,_data TEXT);");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
      assert newVersion == 4;
      // Old versions 1 to 3 run the ALTERs from their own step onward; for example, version 2 adds
      // guid and last_update. Version 4 returns at the default, and any other version pair falls
      // through to a full rebuild.
      if ((newVersion == 4) && (oldVersion > 0) && (oldVersion <= 4))
      {
        // each version step falls through to the later ones; errors from existing columns are ignored
        switch (oldVersion)
        {
        case 1:
          try
          {
            db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN media_link TEXT");
          }
          catch (SQLException ignored)
          {
          }
        case 2:
          try
          {
            db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN guid TEXT");
          }
          catch (SQLException ignored)
          {
          }
        case 3:
          try
          {
            db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN last_update TEXT");
          }
          catch (SQLException ignored)
          {
          }
        default:
          return;
        }
      }
      // Rebuild path: both tables are dropped, cached thumbnails are cleared because their rows
      // are gone, and the schema is created again.
      db.execSQL("DROP TABLE IF EXISTS rssfeed_channel");
      db.execSQL("DROP TABLE IF EXISTS rssfeed_entry");
      deleteCachedThumbnails();
      onCreate(db);
    }
  }
}
