/*
 * Small working replacement for Realm (the served Realm needs Android-only native code). It keeps one
 * row per primary key, hands out and stores copies, and saves every committed transaction as JSON to
 * the configured file in the app's files folder, so the data survives a new instance.
 */
package io.realm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonDeserializer;

import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

public class Realm {
    private static File filesDir;
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) -> new JsonPrimitive(date.getTime()))
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> new Date(json.getAsLong()))
            .create();

    private final File file;
    private JsonObject tables = new JsonObject();
    private boolean inTransaction;

    public static void init(Context context) {
        filesDir = context.getFilesDir();
    }

    /**
     * Builds a new instance on every call, while Realm keeps one cached instance per thread and
     * configuration.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        if (filesDir == null) {
            throw new IllegalStateException("Call Realm.init(Context) first");
        }
        return new Realm(new File(filesDir, configuration.name), configuration.deleteRealmIfMigrationNeeded);
    }

    private Realm(File file, boolean deleteIfUnreadable) {
        this.file = file;
        if (!file.exists()) {
            return;
        }
        try {
            tables = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            if (!deleteIfUnreadable) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
            file.delete();
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    <E extends RealmObject> E findFirst(Class<E> clazz) {
        // The row comes back as a detached copy, not the live managed object Realm returns.
        JsonObject table = tables.getAsJsonObject(clazz.getName());
        if (table == null || table.size() == 0) {
            return null;
        }
        return gson.fromJson(table.entrySet().iterator().next().getValue(), clazz);
    }

    /**
     * Copies any object by a JSON round trip, while Realm throws IllegalArgumentException for an
     * object it does not manage.
     */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyFromRealm(E object) {
        return (E) gson.fromJson(gson.toJson(object), object.getClass());
    }

    /**
     * Only sets a flag, so a nested call passes, while Realm throws when a write transaction is
     * already open.
     */
    public void beginTransaction() {
        inTransaction = true;
    }

    public void insertOrUpdate(RealmObject object) {
        checkTransaction();
        String name = object.getClass().getName();
        if (!tables.has(name)) {
            tables.add(name, new JsonObject());
        }
        JsonObject table = tables.getAsJsonObject(name);
        String key = primaryKey(object);
        table.add(key != null ? key : String.valueOf(table.size()), gson.toJsonTree(object));
    }

    public void delete(Class<? extends RealmObject> clazz) {
        checkTransaction();
        tables.remove(clazz.getName());
    }

    public void commitTransaction() {
        checkTransaction();
        inTransaction = false;
        try {
            Files.write(file.toPath(), tables.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    private void checkTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    private static String primaryKey(Object object) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    try {
                        field.setAccessible(true);
                        return String.valueOf(field.get(object));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return null;
    }
}
