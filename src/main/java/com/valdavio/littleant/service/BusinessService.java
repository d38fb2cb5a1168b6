/*
 * All message writes go through putMessage, which upserts the message row together with its sender
 * and recipient contacts in a single transaction. Every read goes through query, which binds the
 * current owner as the first argument and parses each json column back into the model. The answer
 * method wraps a query's list in a QXResponse and feeds it to an ObjectRequest's callbacks, so
 * callers get local data through the same interface as server calls. Methods synchronize on the
 * single instance.
 */
package com.valdavio.littleant.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.android.volley.VolleyError;
import com.valdavio.littleant.App;
import com.valdavio.littleant.modle.LoginUser;
import com.valdavio.littleant.modle.Message;
import com.valdavio.littleant.modle.Quiz;
import com.valdavio.littleant.modle.Users;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's local store (SQLite), kept per logged-in user ("owner"): chat messages by uuid, the
 * contacts met in them, and the quizzes received from the message socket. Each row holds the
 * model as JSON plus the columns it is looked up by. Answers come at once, on the caller's thread.
 */
public class BusinessService extends SQLiteOpenHelper {

    /**
     * Single instance, recreated only when a different application context is passed in.
     */
    private static BusinessService sInstance;
    private final Context mContext;

    private BusinessService(Context app) {
        super(app, "littleant_local.db", null, 1);
        mContext = app;
    }

    public static synchronized BusinessService getInstance(Context context) {
        // Normalizes Activity contexts to the application context, so the helper never holds an
        // Activity.
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new BusinessService(app);
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each key starts with owner, so two accounts on one device keep separate rows even for
        // the same uuid, uid or quiz id.
        db.execSQL("CREATE TABLE message (owner INTEGER NOT NULL, uuid TEXT NOT NULL, state INTEGER, json TEXT NOT NULL, PRIMARY KEY (owner, uuid))");
        db.execSQL("CREATE TABLE contact (owner INTEGER NOT NULL, uid INTEGER NOT NULL, utype TEXT, json TEXT NOT NULL, PRIMARY KEY (owner, uid))");
        db.execSQL("CREATE TABLE quiz (owner INTEGER NOT NULL, id INTEGER NOT NULL, state INTEGER, json TEXT NOT NULL, PRIMARY KEY (owner, id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any schema version change drops every table, losing all local messages, contacts and
        // quizzes before they are recreated empty.
        db.execSQL("DROP TABLE IF EXISTS message");
        db.execSQL("DROP TABLE IF EXISTS contact");
        db.execSQL("DROP TABLE IF EXISTS quiz");
        onCreate(db);
    }

    /* ---------------- messages ---------------- */

    public void saveMessage(Message message) {
        // Same upsert as updateMessage. A stored row with the same owner and uuid is replaced.
        putMessage(message);
    }

    /** Stores the message as it is now (added when it is not stored yet). */
    public void updateMessage(Message message) {
        putMessage(message);
    }

    /** state 1 marks a message whose sending failed. */
    public void updateMessageState(String uuid, int state) {
        // Load, modify, store. An unknown uuid is ignored.
        Message message = loadMessage(uuid);
        if (message != null) {
            message.setState(state);
            putMessage(message);
        }
    }

    /** The uploaded file's server address replaces the local path of the message's attachment. */
    public void updateMessageAttachMentPathByUUID(String path, String uuid) {
        // Nothing changes when the uuid is unknown or the message has no attachment.
        Message message = loadMessage(uuid);
        if (message != null && message.getAttachment() != null) {
            message.getAttachment().setAddress(path);
            putMessage(message);
        }
    }

    private synchronized void putMessage(Message message) {
        // A null message or a message without a uuid is dropped silently, because uuid is part of
        // the primary key.
        if (message == null || message.getUuid() == null) {
            return;
        }
        ContentValues values = new ContentValues();
        // With nobody logged in, owner() is 0, so rows are stored under owner 0.
        values.put("owner", owner());
        values.put("uuid", message.getUuid());
        values.put("state", message.getState());
        values.put("json", toJson(message));
        SQLiteDatabase db = getWritableDatabase();
        // If a contact insert throws, endTransaction runs without setTransactionSuccessful and the
        // message row is rolled back with it.
        db.beginTransaction();
        try {
            db.insertWithOnConflict("message", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            putContact(db, message.getFromUser());
            putContact(db, message.getToUser());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private Message loadMessage(String uuid) {
        List<Message> found = query("SELECT json FROM message WHERE owner = ? AND uuid = ?", Message.class, uuid);
        // The (owner, uuid) primary key allows at most one match.
        return found.isEmpty() ? null : found.get(0);
    }

    /* ---------------- contacts ---------------- */

    /** A user met in a message; one without colUtype never replaces a stored one. */
    private void putContact(SQLiteDatabase db, Users user) {
        long owner = owner();
        // Skips missing users, uid 0 and the logged-in user, so the owner never appears in their
        // own contact list.
        if (user == null || user.getColUid() == 0 || user.getColUid() == owner) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("owner", owner);
        values.put("uid", user.getColUid());
        values.put("utype", user.getColUtype());
        values.put("json", toJson(user));
        // Example: a stored uid 7 with colUtype "2", met again with a null colUtype, keeps its
        // row. The same uid met with a colUtype overwrites the row. A uid not yet stored is
        // inserted either way.
        db.insertWithOnConflict("contact", null, values,
                user.getColUtype() == null ? SQLiteDatabase.CONFLICT_IGNORE : SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The stored contacts whose colUtype is known. */
    public void getUserContacts(ObjectRequest<Users, QXResponse<List<Users>>> request) {
        // Contacts only ever seen without a colUtype are left out.
        answer(request, "SELECT json FROM contact WHERE owner = ? AND utype IS NOT NULL ORDER BY uid", Users.class);
    }

    /* ---------------- quizzes ---------------- */

    public synchronized void saveOrUpdateQuiz(Quiz quiz) {
        // Replaces any row with the same owner and quiz id; a null quiz is ignored.
        if (quiz == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("owner", owner());
        values.put("id", quiz.getId());
        values.put("state", quiz.getState());
        values.put("json", toJson(quiz));
        getWritableDatabase().insertWithOnConflict("quiz", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized void saveOrUpdateQuiz(List<Quiz> quizes) {
        // All inserts join this one transaction, because the nested synchronized call re-enters
        // the same lock and gets the same database. A null list throws NullPointerException.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Quiz quiz : quizes) {
                saveOrUpdateQuiz(quiz);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized void updateQuizState(long quizId, int state) {
        // The id is bound as text. The column's INTEGER affinity makes SQLite compare it
        // numerically, so "5" matches id 5.
        List<Quiz> found = query("SELECT json FROM quiz WHERE owner = ? AND id = ?", Quiz.class, String.valueOf(quizId));
        if (!found.isEmpty()) {
            Quiz quiz = found.get(0);
            quiz.setState(state);
            saveOrUpdateQuiz(quiz);
        }
    }

    public void getReceivedQuizes(ObjectRequest<Quiz, QXResponse<List<Quiz>>> request) {
        answer(request, "SELECT json FROM quiz WHERE owner = ? ORDER BY id", Quiz.class);
    }

    public synchronized void clearReceivedQuizes() {
        // Deletes only the current owner's quizzes.
        getWritableDatabase().delete("quiz", "owner = ?", new String[]{String.valueOf(owner())});
    }

    /* ---------------- helpers ---------------- */

    private <T> void answer(ObjectRequest<T, QXResponse<List<T>>> request, String sql, Class<T> type) {
        // Runs synchronously: onRequestStart, then either onErrorResponse or onResponse, all
        // before this method returns.
        request.onRequestStart();
        List<T> result;
        try {
            result = query(sql, type);
        } catch (RuntimeException e) {
            request.onErrorResponse(new VolleyError("读取本地数据失败", e));
            return;
        }
        // Called outside the try, so an exception thrown by the callback reaches the caller
        // instead of becoming an error response.
        request.onResponse(new QXResponse<List<T>>(result));
    }

    /** Rows of a "SELECT json ... WHERE owner = ? [AND ... = ?]" query; the owner is the first argument. */
    private synchronized <T> List<T> query(String sql, Class<T> type, String... args) {
        String[] all = new String[args.length + 1];
        // The owner is prepended to the caller's arguments. For owner 42 and args ("abc"), the
        // bound array is ["42", "abc"], matching "owner = ? AND uuid = ?".
        all[0] = String.valueOf(owner());
        System.arraycopy(args, 0, all, 1, args.length);
        List<T> list = new ArrayList<T>();
        Cursor cursor = getReadableDatabase().rawQuery(sql, all);
        try {
            while (cursor.moveToNext()) {
                // Column 0 must be the json column; each row is parsed back into type with
                // fastjson.
                list.add(JSON.parseObject(cursor.getString(0), type));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private long owner() {
        LoginUser user = App.getInstance(mContext).getLoginUsers();
        // No login user gives 0, the same owner used for the rows written while logged out.
        return user == null ? 0 : user.getColUid();
    }

    private static String toJson(Object o) {
        // With circular-reference detection off, an object repeated in the graph is written out in
        // full each time rather than as a "$ref" pointer, so each stored row parses back on its
        // own.
        return JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect);
    }
}
