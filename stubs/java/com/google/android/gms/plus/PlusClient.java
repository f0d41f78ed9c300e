// Stand-in for Google Play services' PlusClient (Play services are not served here): gives the
// local user's profile while connected (GameHelper connects it on sign-in).
package com.google.android.gms.plus;

import com.google.android.gms.plus.model.people.Person;

public class PlusClient {
    private final Person localUser;
    private volatile boolean connected;

    public PlusClient(Person localUser) {
        this.localUser = localUser;
    }

    /**
     * Connects at once and calls no connection callback, unlike the library.
     */
    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /** The local user's Person while connected, else null. */
    public Person getCurrentPerson() {
        return connected ? localUser : null;
    }
}
