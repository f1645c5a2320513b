/*
 * Keeps transfer tasks in SQLite as JSON text in a tasks table, and keeps per-block hash records
 * for resuming in a blocks table keyed by task id, item index and byte offset. add and addAll
 * enforce a per-owner cap. checkpoint writes one block row and the task's JSON in a single
 * transaction, and blocks reads those rows back in offset order. remove and clearDone delete a
 * task together with its block rows. Every public method is synchronized on the instance, so calls
 * on one store run one at a time.
 */
package com.norvirex.drive;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Persists background transfers with bounded growth and integrity-guarded updates. */
public final class TransferStore extends SQLiteOpenHelper {
    /**
     * add enforces this per-owner cap, and list returns at most the same number of rows through
     * its LIMIT.
     */
    private static final int MAX_TASKS_PER_USER = 100;

    public TransferStore(Context c) {
        super(c, "transfers.sqlite", null, 2);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // Full synchronous mode makes each commit wait for the disk write, so a checkpoint that
        // has committed is still there after a crash.
        db.execSQL("PRAGMA synchronous=FULL");
    }

    private void createBlocks(SQLiteDatabase db) {
        // The composite key lets checkpoint overwrite the record for the same block with
        // CONFLICT_REPLACE instead of adding a duplicate.
        db.execSQL("CREATE TABLE IF NOT EXISTS blocks(task TEXT,item INTEGER,offset INTEGER,length INTEGER,hash TEXT,PRIMARY KEY(task,item,offset))");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // data holds the whole task JSON, with id and owner copied out for lookups; plan and dirs
        // are written only through extra.
        db.execSQL("CREATE TABLE tasks(id TEXT PRIMARY KEY,owner TEXT,data TEXT,plan TEXT,dirs TEXT)");
        createBlocks(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int from, int to) {
        // Upgrading only adds the blocks table and leaves existing tasks rows as they are; IF NOT
        // EXISTS makes a repeated run harmless.
        createBlocks(db);
    }

    public synchronized void add(JSONObject task) throws JSONException {
        // A missing owner key throws JSONException. With 99 tasks the insert goes ahead and makes
        // 100; with 100 it throws.
        try (Cursor count = getReadableDatabase().rawQuery("SELECT count(*) FROM tasks WHERE owner=?", new String[]{task.getString("owner")})) {
            count.moveToFirst();
            if (count.getInt(0) >= MAX_TASKS_PER_USER) throw new IllegalStateException("最多100个任务，请先清理已完成记录");
        }
        ContentValues v = new ContentValues();
        v.put("id", task.getString("id")); v.put("owner", task.getString("owner")); v.put("data", task.toString());
        // id is the primary key, so a duplicate id throws here.
        getWritableDatabase().insertOrThrow("tasks", null, v);
    }

    public synchronized void addAll(List<JSONObject> tasks) throws JSONException {
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        // Any exception skips setTransactionSuccessful, so endTransaction rolls back every insert
        // in the batch.
        try { for (JSONObject task : tasks) add(task); db.setTransactionSuccessful(); } finally { db.endTransaction(); }
    }

    public synchronized void remove(String id) {
        getWritableDatabase().delete("tasks", "id=?", new String[]{id});
        getWritableDatabase().delete("blocks", "task=?", new String[]{id});
    }

    /** Atomically records one block and saves the task. */
    public synchronized void checkpoint(JSONObject job, int item, long offset, long length, String hash) throws JSONException {
        // The block row and the task JSON commit together. If save finds no task row, its
        // exception rolls back the block too, so block records never get ahead of saved progress.
        SQLiteDatabase db = getWritableDatabase(); db.beginTransaction();
        try {
            ContentValues v = new ContentValues();
            v.put("task", job.getString("id")); v.put("item", item); v.put("offset", offset); v.put("length", length); v.put("hash", hash);
            if (db.insertWithOnConflict("blocks", null, v, SQLiteDatabase.CONFLICT_REPLACE) < 0) throw new IllegalStateException("无法保存断点校验记录");
            save(job); db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    public synchronized List<DurableDownload.Block> blocks(String id, int item, long upto) {
        List<DurableDownload.Block> out = new ArrayList<>();
        // Returns blocks starting at or before upto, in ascending order. With blocks at offsets 0,
        // 4096 and 8192 and upto 4096, the first two come back.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT offset,length,hash FROM blocks WHERE task=? AND item=? AND offset<=? ORDER BY offset", new String[]{id, Integer.toString(item), Long.toString(upto)})) {
            while (c.moveToNext()) out.add(new DurableDownload.Block(c.getLong(0), c.getLong(1), c.getString(2)));
        }
        return out;
    }

    /** Removes the owner's completed tasks. */
    public synchronized void clearDone(String owner) throws JSONException {
        // Only sees the 100 newest tasks from list. optString yields an empty string when state is
        // missing, so those tasks are kept.
        for (JSONObject t : list(owner)) if (t.optString("state").equals("done")) remove(t.getString("id"));
    }

    public synchronized void save(JSONObject task) throws JSONException {
        ContentValues v = new ContentValues(); v.put("data", task.toString());
        // Rewrites only data, leaving owner, plan and dirs as they are. An unknown id updates zero
        // rows and throws.
        if (getWritableDatabase().update("tasks", v, "id=?", new String[]{task.getString("id")}) != 1) throw new IllegalStateException("传输任务不存在");
    }

    public synchronized JSONObject get(String id) throws JSONException {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT data FROM tasks WHERE id=?", new String[]{id})) {
            if (!c.moveToFirst()) throw new IllegalStateException("传输任务不存在");
            return new JSONObject(c.getString(0));
        }
    }

    public synchronized List<JSONObject> list(String owner) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        // Newest first by rowid.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT data FROM tasks WHERE owner=? ORDER BY rowid DESC LIMIT 100", new String[]{owner})) {
            while (c.moveToNext()) out.add(new JSONObject(c.getString(0)));
        }
        return out;
    }

    public synchronized void extra(String id, String column, String value) {
        // The whitelist matters because the getter concatenates the column name into its SQL. An
        // unknown id updates nothing and raises no error.
        if (!column.equals("plan") && !column.equals("dirs")) throw new IllegalArgumentException();
        ContentValues v = new ContentValues(); v.put(column, value); getWritableDatabase().update("tasks", v, "id=?", new String[]{id});
    }

    public synchronized String extra(String id, String column) {
        if (!column.equals("plan") && !column.equals("dirs")) throw new IllegalArgumentException();
        // Returns null when the row is missing or the column is unset.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + column + " FROM tasks WHERE id=?", new String[]{id})) { return c.moveToFirst() ? c.getString(0) : null; }
    }
}
