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

/**
 * Content provider over two SQLite tables, rssfeed_channel and rssfeed_entry. Writes go through
 * the InTransaction methods; query reads directly.
 */
public class RSSFeedProvider
  extends SQLiteContentProvider
{
  private static final UriMatcher uriMatcher;
  private static HashMap<String, String> channelProjection;
  private static File thumbnailDir;
  private static HashMap<String, String> entryProjection;
  private RSSFeedDatabaseHelper dbHelper;

  static
  {
    // Codes: 1 all channels, 2 one channel, 7 channel icon, 3 all entries, 4 one entry, 5 entries
    // of one channel id. No method handles code 7, so every call on it throws "Unknown URI".
    uriMatcher = new UriMatcher(-1);
    uriMatcher.addURI("com.mivorio.dev768336.app859003.provider.RSSFeed", "channels", 1);
    uriMatcher.addURI("com.mivorio.dev768336.app859003.provider.RSSFeed", "channels/#", 2);
    uriMatcher.addURI("com.mivorio.dev768336.app859003.provider.RSSFeed", "channels/#/icon", 7);
    uriMatcher.addURI("com.mivorio.dev768336.app859003.provider.RSSFeed", "entries", 3);
    uriMatcher.addURI("com.mivorio.dev768336.app859003.provider.RSSFeed", "entries/#", 4);
    uriMatcher.addURI("com.mivorio.dev768336.app859003.provider.RSSFeed", "entrieslist/#", 5);
    // Used by query for codes 1, 3 and 5. The single-item codes 2 and 4 set no map.
    channelProjection = new HashMap();
    channelProjection.put("_id", "_id");
    channelProjection.put("title", "title");
    channelProjection.put("last_update", "last_update");
    channelProjection.put("link", "link");
    entryProjection = new HashMap();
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
   * Returns the _id (column 0) of the channel matching both title and link, or null if there is
   * none.
   */
  private static Long findChannelId(SQLiteDatabase paramSQLiteDatabase, String paramString1, String paramString2)
  {
    Cursor localCursor = null;
    Long localLong = null;
    try
    {
      localCursor = paramSQLiteDatabase.rawQuery("SELECT * FROM rssfeed_channel WHERE title=? AND link=?", new String[] { paramString1, paramString2 });
      boolean bool = localCursor.moveToFirst();
      localLong = null;
      if (bool)
        localLong = Long.valueOf(localCursor.getLong(0));
      return localLong;
    }
    finally
    {
      if (localCursor != null)
        localCursor.close();
    }
  }

  /**
   * Finds an entry by guid within a channel, also matching title when it is non-null. A null or
   * empty guid returns null without querying. The map holds every column as a string, with _id
   * taken from column 0.
   */
  private static Map<String, String> findEntryByGuid(SQLiteDatabase paramSQLiteDatabase, long paramLong, String paramString1, String paramString2)
  {
    HashMap localHashMap = null;
    Cursor localObject = null;
    if ((paramString1 != null) && (paramString1.length() > 0))
    {
      try
      {
        ArrayList localArrayList = new ArrayList();
        localArrayList.add(paramString1);
        localArrayList.add(Long.toString(paramLong));
        String str = "SELECT * FROM rssfeed_entry WHERE guid=? AND channel_id=?";
        if (paramString2 != null)
        {
          localArrayList.add(paramString2);
          str = "SELECT * FROM rssfeed_entry WHERE guid=? AND channel_id=?" + " AND title=?";
        }
        localObject = paramSQLiteDatabase.rawQuery(str, (String[])localArrayList.toArray(new String[localArrayList.size()]));
        if (localObject.moveToFirst())
        {
          Long localLong = Long.valueOf(localObject.getLong(0));
          localHashMap = new HashMap();
          localHashMap.put("_id", Long.toString(localLong.longValue()));
          localHashMap.put("updated", localObject.getString(localObject.getColumnIndexOrThrow("updated")));
          for (int i = 1; i < localObject.getColumnCount(); i++)
            localHashMap.put(localObject.getColumnName(i), localObject.getString(i));
        }
      }
      finally
      {
        if (localObject != null)
          localObject.close();
      }
    }
    return localHashMap;
  }

  /**
   * Fallback match on title, channel and thumb, also matching pubdate when it is non-null. Returns
   * null when no row matches.
   */
  private static Map<String, String> findEntryByTitleAndThumb(SQLiteDatabase paramSQLiteDatabase, long paramLong, String paramString1, String paramString2, String paramString3)
  {
    Cursor localObject = null;
    HashMap localHashMap = null;
    try
    {
      ArrayList localArrayList = new ArrayList();
      localArrayList.add(paramString1);
      localArrayList.add(Long.toString(paramLong));
      localArrayList.add(paramString3);
      String str = "SELECT * FROM rssfeed_entry WHERE title=? AND channel_id=? AND thumb=?";
      if (paramString2 != null)
      {
        localArrayList.add(paramString2);
        str = "SELECT * FROM rssfeed_entry WHERE title=? AND channel_id=? AND thumb=?" + " AND pubdate=?";
      }
      localObject = paramSQLiteDatabase.rawQuery(str, (String[])localArrayList.toArray(new String[localArrayList.size()]));
      if (localObject.moveToFirst())
      {
        Long localLong = Long.valueOf(localObject.getLong(0));
        localHashMap = new HashMap();
        localHashMap.put("_id", Long.toString(localLong.longValue()));
        localHashMap.put("updated", localObject.getString(localObject.getColumnIndexOrThrow("updated")));
        for (int i = 1; i < localObject.getColumnCount(); i++)
          localHashMap.put(localObject.getColumnName(i), localObject.getString(i));
      }
    }
    finally
    {
      if (localObject != null)
        localObject.close();
    }
    return localHashMap;
  }

  /**
   * True if any listed key differs. null equals only null. Stored values are strings, so a
   * non-string new value never equals them: a Long 123 against a stored "123" counts as changed.
   */
  private static boolean hasChangedFields(Map<String, String> paramMap, ContentValues paramContentValues, List<String> paramList)
  {
    boolean bool = false;
    for (String str : paramList)
    {
      Object localObject1 = paramMap.get(str);
      Object localObject2 = paramContentValues.get(str);
      if ((localObject1 != null) && (localObject2 != null) ? !localObject1.equals(localObject2) : localObject1 != localObject2)
        bool = true;
    }
    return bool;
  }

  @Override
  public final int deleteInTransaction(Uri paramUri, String paramString, String[] paramArrayOfString)
  {
    SQLiteDatabase localSQLiteDatabase = this.openHelper.getWritableDatabase();
    String str;
    // single-item URIs restrict the selection to their id, then fall through to the table
    switch (uriMatcher.match(paramUri))
    {
    case 2:
      // Example: entries/5 with selection "has_been_read=1" deletes where "_id=5 AND
      // (has_been_read=1)".
      paramString = "_id=" + (String)paramUri.getPathSegments().get(1) + (TextUtils.isEmpty(paramString) ? "" : new StringBuilder().append(" AND (").append(paramString).append(")").toString());
    case 1:
      str = "rssfeed_channel";
      break;
    case 4:
      paramString = "_id=" + (String)paramUri.getPathSegments().get(1) + (TextUtils.isEmpty(paramString) ? "" : new StringBuilder().append(" AND (").append(paramString).append(")").toString());
    case 3:
      str = "rssfeed_entry";
      break;
    default:
      throw new IllegalArgumentException("Unknown URI " + paramUri);
    }
    // A null selection on a list URI deletes every row of the table. The change is notified even
    // when no row was deleted.
    int i = localSQLiteDatabase.delete(str, paramString, paramArrayOfString);
    notifyChange(paramUri);
    return i;
  }

  @Override
  public final SQLiteOpenHelper getDatabaseHelper(Context paramContext)
  {
    // Built once and reused. Building it also sets thumbnailDir and trims old entries.
    if (this.dbHelper == null)
      this.dbHelper = new RSSFeedDatabaseHelper(paramContext);
    return this.dbHelper;
  }

  @Override
  public String getType(Uri paramUri)
  {
    // Code 5 leaves the switch and gets the entry list type. Code 7 and unknown URIs throw.
    switch (uriMatcher.match(paramUri))
    {
    default:
      throw new IllegalArgumentException("Unknown URI " + paramUri);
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

  /**
   * Inserts with de-duplication. An entry that matches an existing row updates it or returns it
   * instead of adding a second row. A channel matching on title and link returns the existing row
   * unchanged.
   */
  @Override
  public final Uri insertInTransaction(Uri paramUri, ContentValues paramContentValues)
  {
    // "has_date" is a control flag, not a column. It defaults to true and is removed before any
    // write.
    Boolean localBoolean = paramContentValues != null ? paramContentValues.getAsBoolean("has_date") : null;
    if (localBoolean == null)
      localBoolean = Boolean.valueOf(true);
    ContentValues localContentValues;
    if (paramContentValues != null)
      localContentValues = new ContentValues(paramContentValues);
    else
      localContentValues = new ContentValues();
    if (localContentValues.containsKey("has_date"))
      localContentValues.remove("has_date");
    int i = uriMatcher.match(paramUri);
    SQLiteDatabase localSQLiteDatabase = this.openHelper.getWritableDatabase();
    // Channels (1) skip to the branch at the end; entries (3) are handled here; any other URI
    // throws.
    if (i != 1)
    {
      if (i != 3)
        throw new IllegalArgumentException("Unknown URI " + paramUri);
      if (!localContentValues.containsKey("channel_id"))
        localContentValues.put("channel_id", Integer.valueOf(0));
      if (!localContentValues.containsKey("title"))
        localContentValues.put("title", Resources.getSystem().getString(android.R.string.untitled));
      if (!localContentValues.containsKey("description"))
        localContentValues.put("description", "");
      if (!localContentValues.containsKey("summary"))
        localContentValues.put("summary", "");
      if (!localContentValues.containsKey("content"))
        localContentValues.put("content", "");
      if (!localContentValues.containsKey("link"))
        localContentValues.put("link", "");
      if (!localContentValues.containsKey("pubdate"))
        localContentValues.put("pubdate", DateFormatter.getCurrentDate());
      if (!localContentValues.containsKey("updated"))
        localContentValues.put("updated", "");
      if (!localContentValues.containsKey("thumb"))
        localContentValues.put("thumb", "");
      if (!localContentValues.containsKey("has_been_read"))
        localContentValues.put("has_been_read", Boolean.valueOf(false));
      // A non-blank "updated" sends a matched entry down the always-rewrite path below.
      boolean bool2 = !localContentValues.get("updated").equals("");
      if (!localContentValues.containsKey("media_link"))
        localContentValues.put("media_link", "");
      if (!localContentValues.containsKey("guid"))
        localContentValues.put("guid", "");
      // A missing or blank last_update is stamped with the current date. Channels instead keep it
      // as "".
      if ((!localContentValues.containsKey("last_update")) || (localContentValues.get("last_update").equals("")))
        localContentValues.put("last_update", DateFormatter.getCurrentDate());
      Long localLong2 = localContentValues.getAsLong("channel_id");
      String localObject4 = (String)localContentValues.get("title");
      String str1 = (String)localContentValues.get("guid");
      String str2 = (String)localContentValues.get("thumb");
      // Guid match first. Title is part of it, so the same guid under another title counts as a
      // different entry.
      Map<String, String> localMap = findEntryByGuid(localSQLiteDatabase, localLong2.longValue(), str1, localObject4);
      Long localLong3 = null;
      if (localMap == null)
      {
        // With has_date false, pubdate is left out of the fallback match.
        String str4 = localBoolean.booleanValue() ? (String)localContentValues.get("pubdate") : null;
        localMap = findEntryByTitleAndThumb(localSQLiteDatabase, localLong2.longValue(), localObject4, str4, str2);
      }
      if (localMap == null)
      {
        try
        {
          // "title" is the null-column hack for an otherwise empty row.
          long l2 = localSQLiteDatabase.insert("rssfeed_entry", "title", localContentValues);
          if (l2 < 0L)
            throw new IllegalStateException("could not insert content values: " + localContentValues);
          Uri localUri1 = ContentUris.withAppendedId(ProviderUris.EntryUris.CONTENT_URI, l2);
          // entries with a thumbnail get a cache file path in _data, served by openFile
          if ((str2 != null) && (!str2.equals("")))
          {
            if (!thumbnailDir.exists())
              thumbnailDir.mkdirs();
            // The file is named after the new row id: row 42 gives thumb_42.bmp in thumbnailDir.
            localContentValues.put("_data", new File(thumbnailDir, "thumb_" + l2 + ".bmp").getPath());
          }
          else
          {
            localContentValues.put("_data", "");
          }
          // A second write is needed because the row id, and with it the _data path, is known only
          // after the insert.
          localSQLiteDatabase.update("rssfeed_entry", localContentValues, "_id=?", new String[] { String.valueOf(l2) });
          assert localUri1 != null;
          notifyChange(localUri1);
          return localUri1;
        }
        catch (Exception localException)
        {
          localException.getMessage();
          // the entry could not be stored: no row, as insert reports it
          return null;
        }
      }
      else
      {
        String str3 = (String)localMap.get("_id");
        if (str3 != null)
          localLong3 = Long.valueOf(Long.parseLong(str3));
        // With a non-blank "updated", the matched row is rewritten with all new values every time.
        if ((bool2) && (localLong3 != null))
        {
          String str5 = (String)localMap.get("updated");
          String str6 = (String)localContentValues.get("updated");
          Uri localUri2 = ContentUris.withAppendedId(ProviderUris.EntryUris.CONTENT_URI, localLong3.longValue());
          localSQLiteDatabase.update("rssfeed_entry", localContentValues, "_id=?", new String[] { String.valueOf(localLong3) });
          assert localUri2 != null;
          if (str5 != null)
            str5.equals(str6);
          // observers are told only when the entry's "updated" value changed
          if ((str5 == null) || (!str5.equals(str6)))
            notifyChange(localUri2);
          return localUri2;
        }
        // Both field groups trigger a rewrite, but only the first triggers a notification. A
        // change to description alone updates the row silently.
        boolean bool3 = hasChangedFields(localMap, localContentValues, Arrays.asList(new String[] { "title", "pubdate", "updated", "thumb", "media_link" }));
        if ((bool3) || (hasChangedFields(localMap, localContentValues, Arrays.asList(new String[] { "description", "summary", "content", "link", "author", "last_update" }))))
        {
          Uri localUri3 = ContentUris.withAppendedId(ProviderUris.EntryUris.CONTENT_URI, localLong3.longValue());
          localSQLiteDatabase.update("rssfeed_entry", localContentValues, "_id=?", new String[] { String.valueOf(localLong3) });
          assert localUri3 != null;
          if (bool3)
            notifyChange(localUri3);
          return localUri3;
        }
      }
      // Matched entry with no changed field: nothing is written and the existing row's URI is
      // returned.
      return ContentUris.withAppendedId(ProviderUris.EntryUris.CONTENT_URI, localLong3.longValue());
    }
    if (!localContentValues.containsKey("title"))
      localContentValues.put("title", Resources.getSystem().getString(android.R.string.untitled));
    if (!localContentValues.containsKey("link"))
      localContentValues.put("link", "");
    if (!localContentValues.containsKey("last_update"))
      localContentValues.put("last_update", "");
    // Title and link are each UNIQUE in the schema. A new title with a known link fails to insert,
    // and that throws below.
    Long localLong1 = findChannelId(localSQLiteDatabase, (String)localContentValues.get("title"), (String)localContentValues.get("link"));
    if (localLong1 == null)
    {
      long l1 = localSQLiteDatabase.insert("rssfeed_channel", "title", localContentValues);
      if (l1 < 0L)
        throw new IllegalStateException("could not insert content values: " + localContentValues);
      Uri localUri4 = ContentUris.withAppendedId(ProviderUris.ChannelUris.CONTENT_URI, l1);
      assert localUri4 != null;
      notifyChange(localUri4);
      return localUri4;
    }
    // Existing channel: the new values are not applied.
    return ContentUris.withAppendedId(ProviderUris.ChannelUris.CONTENT_URI, localLong1.longValue());
  }

  @Override
  public ParcelFileDescriptor openFile(Uri paramUri, String paramString)
    throws FileNotFoundException
  {
    // Only entries/# can be opened. openFileHelper opens the path stored in that row's _data
    // column.
    switch (uriMatcher.match(paramUri))
    {
    default:
      throw new IllegalArgumentException("openFile only supported for entry id");
    case 4:
    }
    try
    {
      ParcelFileDescriptor localParcelFileDescriptor = openFileHelper(paramUri, paramString);
      return localParcelFileDescriptor;
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      throw new FileNotFoundException();
    }
  }

  @Override
  public Cursor query(Uri paramUri, String[] paramArrayOfString1, String paramString1, String[] paramArrayOfString2, String paramString2)
  {
    SQLiteQueryBuilder localSQLiteQueryBuilder = new SQLiteQueryBuilder();
    String str;
    switch (uriMatcher.match(paramUri))
    {
    case 1:
      localSQLiteQueryBuilder.setTables("rssfeed_channel");
      localSQLiteQueryBuilder.setProjectionMap(channelProjection);
      str = null;
      break;
    case 2:
      localSQLiteQueryBuilder.setTables("rssfeed_channel");
      localSQLiteQueryBuilder.appendWhere("_id=" + (String)paramUri.getPathSegments().get(1));
      str = null;
      break;
    case 3:
      localSQLiteQueryBuilder.setTables("rssfeed_entry");
      localSQLiteQueryBuilder.setProjectionMap(entryProjection);
      // Newest first by default. pubdate is TEXT, so DESC compares strings.
      str = "pubdate DESC";
      break;
    case 4:
      localSQLiteQueryBuilder.setTables("rssfeed_entry");
      localSQLiteQueryBuilder.appendWhere("_id=" + (String)paramUri.getPathSegments().get(1));
      str = null;
      break;
    case 5:
      localSQLiteQueryBuilder.setTables("rssfeed_entry");
      localSQLiteQueryBuilder.appendWhere("channel_id=" + (String)paramUri.getPathSegments().get(1));
      localSQLiteQueryBuilder.setProjectionMap(entryProjection);
      str = "pubdate DESC";
      break;
    default:
      throw new IllegalArgumentException("Unknown URI " + paramUri);
    }
    // A caller's sort order wins; null or empty falls back to the per-URI default.
    if (TextUtils.isEmpty(paramString2))
      paramString2 = str;
    Cursor localCursor = localSQLiteQueryBuilder.query(this.openHelper.getReadableDatabase(), paramArrayOfString1, paramString1, paramArrayOfString2, null, null, paramString2);
    // Observers of the requested URI get notified by notifyChange on that URI.
    localCursor.setNotificationUri(getContext().getContentResolver(), paramUri);
    return localCursor;
  }

  @Override
  public final int updateInTransaction(Uri paramUri, ContentValues paramContentValues, String paramString, String[] paramArrayOfString)
  {
    SQLiteDatabase localSQLiteDatabase = this.openHelper.getWritableDatabase();
    String str;
    // single-item URIs restrict the selection to their id, then fall through to the table
    switch (uriMatcher.match(paramUri))
    {
    case 2:
      // Example: channels/3 with selection "title=?" updates where "_id=3 AND (title=?)". The
      // change is notified even when no row changed.
      paramString = "_id=" + (String)paramUri.getPathSegments().get(1) + (TextUtils.isEmpty(paramString) ? "" : new StringBuilder().append(" AND (").append(paramString).append(")").toString());
    case 1:
      str = "rssfeed_channel";
      break;
    case 4:
      paramString = "_id=" + (String)paramUri.getPathSegments().get(1) + (TextUtils.isEmpty(paramString) ? "" : new StringBuilder().append(" AND (").append(paramString).append(")").toString());
    case 3:
      str = "rssfeed_entry";
      break;
    default:
      throw new IllegalArgumentException("Unknown URI " + paramUri);
    }
    int i = localSQLiteDatabase.update(str, paramContentValues, paramString, paramArrayOfString);
    notifyChange(paramUri);
    return i;
  }

  /**
   * Creates the schema at version 4, migrates older versions, and trims entries whenever it is
   * built.
   */
  private static final class RSSFeedDatabaseHelper extends SQLiteOpenHelper
  {
    RSSFeedDatabaseHelper(Context paramContext)
    {
      // Raising the version requires a matching path in onUpgrade. Without one, all data is
      // dropped.
      super(paramContext, "rssfeed.db", null, 4);
      // The directory is static, so it is shared by every provider instance.
      RSSFeedProvider.thumbnailDir = paramContext.getExternalCacheDir();
      // getWritableDatabase runs onCreate or onUpgrade first, so trimming sees the current schema.
      trimOldEntries();
    }

    /**
     * Deletes every file in the directory, not only thumb_ files.
     */
    private static void deleteCachedThumbnails()
    {
      if (RSSFeedProvider.thumbnailDir.isDirectory())
      {
        String[] arrayOfString = RSSFeedProvider.thumbnailDir.list();
        for (int i = 0; i < arrayOfString.length; i++)
          new File(RSSFeedProvider.thumbnailDir, arrayOfString[i]).delete();
      }
    }

    private void trimOldEntries()
    {
      SQLiteDatabase localSQLiteDatabase = getWritableDatabase();
      Cursor localCursor2 = null;
      Cursor localCursor1 = localSQLiteDatabase.rawQuery("SELECT * FROM rssfeed_channel", null);
      if ((localCursor1 != null) && (localCursor1.moveToFirst()))
      {
        localCursor2 = null;
        do
        {
          long l = localCursor1.getLong(0);
          String str = "SELECT COUNT(*) FROM rssfeed_entry WHERE channel_id=" + l;
          // once a channel holds more than 200 entries, only the newest 100 are kept
          if (DatabaseUtils.longForQuery(localSQLiteDatabase, str, null) > 200L)
          {
            // Example: a channel with 250 entries selects the 150 after the newest 100 by pubdate.
            // LIMIT -1 means no limit. Their thumbnail files go first.
            localCursor2 = localSQLiteDatabase.rawQuery("SELECT * FROM rssfeed_entry WHERE _id in( SELECT _id FROM rssfeed_entry WHERE channel_id=" + l + " ORDER BY pubdate DESC LIMIT -1 OFFSET 100)", null);
            if (localCursor2.moveToFirst())
            {
              do
              {
                int i = localCursor2.getColumnIndex("_data");
                if (i != -1)
                {
                  File localFile = new File(localCursor2.getString(i));
                  if (localFile.exists())
                    localFile.delete();
                }
              }
              while (localCursor2.moveToNext());
            }
            localCursor2.close();
            // Rows are deleted after the loop, so their _data paths were still readable above.
            localSQLiteDatabase.execSQL("DELETE FROM rssfeed_entry WHERE _id in( SELECT _id FROM rssfeed_entry WHERE channel_id=" + l + " ORDER BY pubdate DESC LIMIT -1 OFFSET 100)");
          }
        }
        while (localCursor1.moveToNext());
      }
      if (localCursor1 != null)
        localCursor1.close();
      if (localCursor2 != null)
        localCursor2.close();
    }

    @Override
    public final void onCreate(SQLiteDatabase paramSQLiteDatabase)
    {
      // UNIQUE title and link make insert return -1 for a duplicate. insertInTransaction turns
      // that into an IllegalStateException.
      paramSQLiteDatabase.execSQL("CREATE TABLE rssfeed_channel (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT UNIQUE,link TEXT UNIQUE,last_update TEXT);");
      // _data holds the thumbnail path served by openFile.
      paramSQLiteDatabase.execSQL("CREATE TABLE rssfeed_entry (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER,title TEXT,description TEXT,summary TEXT,content TEXT,link TEXT,pubdate TEXT,updated TEXT,author TEXT,thumb TEXT,has_been_read boolean,media_link TEXT,guid TEXT,last_update TEXT,_data TEXT);");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase paramSQLiteDatabase, int paramInt1, int paramInt2)
    {
      assert paramInt2 == 4;
      // Versions 1 to 3 migrate in place. Any other old version drops both tables and the cached
      // thumbnails, losing all entries.
      if ((paramInt2 == 4) && (paramInt1 > 0) && (paramInt1 <= 4))
      {
        // each version step falls through to the later ones; errors from existing columns are ignored
        switch (paramInt1)
        {
        // Example: from version 2, only guid and last_update are added.
        case 1:
          try
          {
            paramSQLiteDatabase.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN media_link TEXT");
          }
          catch (SQLException localSQLException1)
          {
          }
        case 2:
          try
          {
            paramSQLiteDatabase.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN guid TEXT");
          }
          catch (SQLException localSQLException2)
          {
          }
        case 3:
          try
          {
            paramSQLiteDatabase.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN last_update TEXT");
          }
          catch (SQLException localSQLException3)
          {
          }
        default:
          return;
        }
      }
      // Thumbnails are cleared along with the rows that pointed at them, then the schema is
      // rebuilt empty.
      paramSQLiteDatabase.execSQL("DROP TABLE IF EXISTS rssfeed_channel");
      paramSQLiteDatabase.execSQL("DROP TABLE IF EXISTS rssfeed_entry");
      deleteCachedThumbnails();
      onCreate(paramSQLiteDatabase);
    }
  }
}
