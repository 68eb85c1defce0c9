package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.litepal.LitePalApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for LitePal's DataSupport (LitePal is served by no registry here), on Android's SQLite,
 * with only what the app calls. Each entity's table is made from its fields on first use; the
 * columns are named after the fields, and every value is bound as a parameter.
 */
public class DataSupport {
    private static SQLiteOpenHelper sHelper;
    private static Context sContext;
    private static final Set<String> sTables = new HashSet<String>();

    private long baseObjId;

    public boolean save() {
        try {
            SQLiteDatabase db = database(getClass());
            ContentValues values = new ContentValues();
            for (Field f : columns(getClass())) {
                Object v = f.get(this);
                if (v == null) {
                    values.putNull(f.getName());
                } else if (v instanceof Boolean) {
                    values.put(f.getName(), (Boolean) v ? 1 : 0);
                } else {
                    values.put(f.getName(), String.valueOf(v));
                }
            }
            if (baseObjId > 0) {
                return db.update(table(getClass()), values, "id=?", new String[] { "" + baseObjId }) > 0;
            }
            baseObjId = db.insert(table(getClass()), null, values);
            return baseObjId > 0;
        } catch (IllegalAccessException e) {
            return false;
        }
    }

    public int delete() {
        if (baseObjId <= 0) {
            return 0;
        }
        int rows = database(getClass()).delete(table(getClass()), "id=?", new String[] { "" + baseObjId });
        baseObjId = 0;
        return rows;
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return database(modelClass).delete(table(modelClass), whereClause(conditions), args(conditions));
    }

    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery(conditions);
    }

    /** The query that where(...) starts. */
    public static class ClusterQuery {
        private final String[] mConditions;

        ClusterQuery(String[] conditions) {
            mConditions = conditions;
        }

        public <T> List<T> find(Class<T> modelClass) {
            List<T> list = new ArrayList<T>();
            Cursor c = database(modelClass).query(table(modelClass), null, whereClause(mConditions),
                    args(mConditions), null, null, "id");
            try {
                while (c.moveToNext()) {
                    T row = modelClass.getDeclaredConstructor().newInstance();
                    ((DataSupport) row).baseObjId = c.getLong(c.getColumnIndexOrThrow("id"));
                    for (Field f : columns(modelClass)) {
                        int i = c.getColumnIndexOrThrow(f.getName());
                        if (!c.isNull(i)) {
                            f.set(row, read(c, i, f.getType()));
                        }
                    }
                    list.add(row);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            } finally {
                c.close();
            }
            return list;
        }
    }

    private static Object read(Cursor c, int i, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return c.getInt(i);
        } else if (type == long.class || type == Long.class) {
            return c.getLong(i);
        } else if (type == float.class || type == Float.class) {
            return c.getFloat(i);
        } else if (type == double.class || type == Double.class) {
            return c.getDouble(i);
        } else if (type == boolean.class || type == Boolean.class) {
            return c.getInt(i) != 0;
        }
        return c.getString(i);
    }

    private static String whereClause(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    private static String[] args(String[] conditions) {
        if (conditions == null || conditions.length < 2) {
            return null;
        }
        String[] args = new String[conditions.length - 1];
        System.arraycopy(conditions, 1, args, 0, args.length);
        return args;
    }

    private static String table(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase();
    }

    private static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> k = modelClass; k != DataSupport.class && k != null; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic()) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    private static synchronized SQLiteDatabase database(Class<?> modelClass) {
        if (sContext != LitePalApplication.getContext()) {
            // a new application (a new run) opens its own database
            sContext = LitePalApplication.getContext();
            sTables.clear();
            if (sHelper != null) {
                sHelper.close();
            }
            sHelper = new SQLiteOpenHelper(sContext, "litepal.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        SQLiteDatabase db = sHelper.getWritableDatabase();
        String table = table(modelClass);
        if (sTables.add(table)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table
                    + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : columns(modelClass)) {
                Class<?> t = f.getType();
                String type = t == String.class ? "TEXT"
                        : t == float.class || t == double.class || t == Float.class || t == Double.class ? "REAL"
                                : "INTEGER";
                sql.append(", ").append(f.getName()).append(' ').append(type);
            }
            db.execSQL(sql.append(')').toString());
        }
        return db;
    }
}
