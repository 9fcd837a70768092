/*
 * Single shared access point to the local Realm database named db.realm; getInstance creates it on
 * first use, initialising Realm with the app context. Reads return detached copies from
 * copyFromRealm, so callers can change them outside a transaction but must pass them back to
 * updateGame or updateUserSettings to persist them. Each of those methods writes in its own
 * transaction.
 */
package com.taltatec.annu.models;

import com.taltatec.annu.App;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.Objects;

public class Repository {
    private static Repository instance;
    private Realm realm;


    public static Repository getInstance() {
        if (instance==null){
            instance = new Repository();
        }
        return instance;
    }

    private Repository(){
        Realm.init(Objects.requireNonNull(App.Companion.getContext()));
        realm = createRealm();
    }

    private static Realm createRealm() {
        // deleteRealmIfMigrationNeeded wipes the stored game and settings when the schema changes,
        // instead of migrating them.
        RealmConfiguration config = new RealmConfiguration.Builder().name("db.realm").deleteRealmIfMigrationNeeded().build();
        return Realm.getInstance(config);
    }

    public Game getGame(int id) {
        // Id 0 means resume the saved game and returns null if none is stored; any other value is
        // passed to Game as a difficulty type.
        if (id==0) return getOldGameFromRealm(); else return new Game(id);
    }
    public Settings getUserSettings(){
        Settings settings = getUsersSettingsFromRealm();
        // On first run, default settings are created and saved at once, so later reads find a
        // stored row.
        if (settings == null){
            settings = new Settings();
            updateUserSettings(settings);
        }
        return settings;
    }

    private Game getOldGameFromRealm() {
        if (realm!=null){
            Game game = realm.where(Game.class).findFirst();
            if (game!=null){
                return realm.copyFromRealm(game);
            }
        }
        return null;
    }
    private Settings getUsersSettingsFromRealm() {
        if (realm!=null){
            Settings settings = realm.where(Settings.class).findFirst();
            if (settings!=null){
                return realm.copyFromRealm(settings);
            }
        }
        return null;
    }

    public void updateGame(Game game) {
        if (realm!=null && game!=null){
            realm.beginTransaction();
            realm.insertOrUpdate(game);
            realm.commitTransaction();
        }
    }
    public void deleteGame() {
        if (realm!=null){
            realm.beginTransaction();
            // Removes every stored Game row, not just one id.
            realm.delete(Game.class);
            realm.commitTransaction();
        }
    }
    public void updateUserSettings(Settings settings) {
        if (realm!=null){
            realm.beginTransaction();
            realm.insertOrUpdate(settings);
            realm.commitTransaction();
        }
    }
}
