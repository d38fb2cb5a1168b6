// Stand-in for the school server's database: the in-memory store behind the stand-in server,
// seeded from stubs/server/seed.json.
package com.valdavio.littleant.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Named tables of JSON rows, keyed as the app's model properties (colUid, colTsId, ...), and the
 * files uploaded to the server. Dates are epoch milliseconds; on loading, every date of the seed
 * (keys ending in Time or Date) moves by whole days so that the seed's "seedTime" day is today.
 */
public class Store {

    public static final String SEED = "stubs/server/seed.json";

    private final JSONObject tables;
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();

    public Store() {
        this(new File(SEED));
    }

    public Store(File seed) {
        try {
            tables = JSON.parseObject(new String(Files.readAllBytes(seed.toPath()), Charset.forName("UTF-8")), Feature.OrderedField);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read seed " + seed.getAbsolutePath(), e);
        }
        Long seedTime = tables.getLong("seedTime");
        if (seedTime != null) {
            long shift = dayStart(System.currentTimeMillis()) - dayStart(seedTime);
            tables.remove("seedTime");
            shiftDates(tables, shift);
        }
        JSONObject seedFiles = (JSONObject) tables.remove("files");
        if (seedFiles != null) {
            for (Map.Entry<String, Object> e : seedFiles.entrySet()) {
                String v = String.valueOf(e.getValue());
                files.put(e.getKey(), v.startsWith("base64:")
                        ? Base64.getDecoder().decode(v.substring(7)) : v.getBytes(Charset.forName("UTF-8")));
            }
        }
    }

    static long dayStart(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static void shiftDates(Object o, long shift) {
        if (o instanceof JSONObject) {
            JSONObject j = (JSONObject) o;
            for (Map.Entry<String, Object> e : j.entrySet()) {
                String k = e.getKey();
                if ((k.endsWith("Time") || k.endsWith("Date")) && e.getValue() instanceof Number
                        && ((Number) e.getValue()).longValue() > 100000000000L) {
                    e.setValue(((Number) e.getValue()).longValue() + shift);
                } else {
                    shiftDates(e.getValue(), shift);
                }
            }
        } else if (o instanceof JSONArray) {
            for (Object x : (JSONArray) o) {
                shiftDates(x, shift);
            }
        }
    }

    /** A table of the store, created empty when absent. */
    public synchronized JSONArray table(String name) {
        JSONArray t = tables.getJSONArray(name);
        if (t == null) {
            t = new JSONArray();
            tables.put(name, t);
        }
        return t;
    }

    static boolean same(Object a, Object b) {
        return a != null && b != null && String.valueOf(a).equals(String.valueOf(b));
    }

    /** The first row whose key equals value (compared as text), or null. */
    public synchronized JSONObject find(String table, String key, Object value) {
        for (Object o : table(table)) {
            if (same(((JSONObject) o).get(key), value)) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    /** Rows matching every key/value pair given (compared as text). */
    public synchronized List<JSONObject> where(String table, Object... keyValues) {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        loop:
        for (Object o : table(table)) {
            JSONObject row = (JSONObject) o;
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                if (!same(row.get((String) keyValues[i]), keyValues[i + 1])) {
                    continue loop;
                }
            }
            rows.add(row);
        }
        return rows;
    }

    /** Removes the rows whose key is one of values; returns how many went. */
    public synchronized int delete(String table, String key, Collection<String> values) {
        int n = 0;
        for (java.util.Iterator<Object> it = table(table).iterator(); it.hasNext(); ) {
            if (values.contains(String.valueOf(((JSONObject) it.next()).get(key)))) {
                it.remove();
                n++;
            }
        }
        return n;
    }

    /** One more than the largest numeric key of the table (at least 1). */
    public synchronized long nextId(String table, String key) {
        long max = 0;
        for (Object o : table(table)) {
            Long v = ((JSONObject) o).getLong(key);
            if (v != null && v > max) {
                max = v;
            }
        }
        return max + 1;
    }

    /** Adds a row with the next id under key, and returns it. */
    public synchronized JSONObject add(String table, String key, JSONObject row) {
        row.put(key, nextId(table, key));
        table(table).add(row);
        return row;
    }

    /** An account by colUid or by colAccount. */
    public synchronized JSONObject user(Object uidOrAccount) {
        JSONObject u = find("users", "colUid", uidOrAccount);
        return u != null ? u : find("users", "colAccount", uidOrAccount);
    }

    /** Keeps an uploaded file as "files/N_name"; returns that path, served at "/" + path. */
    public synchronized String putFile(String name, byte[] data) {
        String stored = "files/" + (files.size() + 1) + "_"
                + (name == null || name.length() == 0 ? "file" : name.replaceAll("[^A-Za-z0-9._-]", "_"));
        files.put(stored, data);
        return stored;
    }

    /** A file by its path under the server root (seed files and uploads), or null. */
    public synchronized byte[] file(String path) {
        return files.get(path);
    }
}
