/*
 * Process-wide singleton holding three flags, for places, all friends and the map, each starting
 * true. The setters change one flag at a time, and setUpdateAll sets all three back to true at
 * once.
 */
package com.pritelio.placechat.release;

public class UpdateReminder {
    /**
     * Volatile, so a thread that sees a non-null instance outside the lock also sees a fully built
     * object.
     */
    private volatile static UpdateReminder instance;

    private boolean friendsAll = true;
    private boolean places = true;
    private boolean map = true;

    private UpdateReminder() {
        setPlaces(true);
        setFriendsAll(true);
        setMap(true);
    }

    public static UpdateReminder getInstance() {
        // Double-checked locking. The local copy saves a second volatile read, and the check
        // inside the lock makes sure two racing threads create only one instance.
        UpdateReminder localUpdateReminder = instance;
        if (localUpdateReminder == null) {
            synchronized (UpdateReminder.class) {
                localUpdateReminder = instance;
                if (localUpdateReminder == null) {
                    instance = localUpdateReminder = new UpdateReminder();
                }
            }
        }
        return localUpdateReminder;
    }

    public void setUpdateAll() {
        setPlaces(true);
        setFriendsAll(true);
        setMap(true);
    }

    public boolean isPlaces() {
        return places;
    }

    public void setPlaces(boolean places) {
        this.places = places;
    }

    public boolean isFriendsAll() {
        return friendsAll;
    }

    public void setFriendsAll(boolean friendsAll) {
        this.friendsAll = friendsAll;
    }

    public boolean isMap() {
        return map;
    }

    public void setMap(boolean map) {
        this.map = map;
    }

}
