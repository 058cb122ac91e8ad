/*
 * Keeps string values in private SharedPreferences with an absolute expiry and hands them back as
 * JSON objects until they lapse. put appends the expiry in epoch millis after a "|"; get splits it
 * off and deletes the entry, returning null, when it is malformed, expired or not JSON. One shared
 * instance is created lazily by getInstance.
 */
package com.obtatix.tunnel_android.models;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class ExpiringStore {
                             private static final String PREF_NAME = "expiring_store";
                                                                     private static ExpiringStore instance ;
    private final SharedPreferences sharedPreferences;

                             private ExpiringStore ( Context context ) {
        sharedPreferences = context . getSharedPreferences ( PREF_NAME , Context . MODE_PRIVATE );
    }

    public static synchronized ExpiringStore getInstance ( Context context ) {
        if ( instance == null ) {
            instance = new ExpiringStore ( context );
        }

                           return instance ;
    }

    public void put ( String key , String value , long durationMillis ) {
        // Stored form is value|expiry, e.g. {"a":1} with duration 60000 at time 1000 becomes
        // {"a":1}|61000.
        String jsonStr = value + "|" + ( System . currentTimeMillis () + durationMillis );
        sharedPreferences . edit (). putString ( key , jsonStr ). apply ();
    }

    public JSONObject get(String key) {
        String storedValue = sharedPreferences. getString ( key , null);
        if (storedValue == null) {
            return null;
        }

        // Split at the last "|" only, so a value containing "|" stays whole.
        String[] parts = storedValue.split("\\|(?=[^|]*$)");
        // A string with no "|" yields one part, so it is dropped as malformed.
        if (parts.length != 2) {
            remove ( key );
            return null ;
        }

        String jsonStr = parts [ 0 ];
        long expirationTime = Long . parseLong ( parts [ 1 ]);

        // Strict comparison keeps the entry valid at exactly its expiry millisecond.
        if ( System . currentTimeMillis () > expirationTime ) {
                                                remove ( key );
            return null ;
        }

        try {
            // Only JSON object text parses; a plain string or array falls to the catch and is
            // removed.
            return new JSONObject ( jsonStr );
        } catch ( Exception e ) {
            remove ( key ); // Corrupted data, remove it
            return null ;
        }
    }

    public void remove ( String key ) {
        sharedPreferences . edit (). remove ( key ). apply ();
    }

    public void clear () {
        sharedPreferences . edit (). clear (). apply ();
    }
}
