// Stand-in for Google Play services' Marker (maps v2): a marker held in memory by its GoogleMap.
package com.google.android.gms.maps.model;

public final class Marker {

    /** What the owning map does for a marker (stand-in plumbing, implemented by GoogleMap). */
    public interface Owner {
        void remove(Marker marker);

        void showInfoWindow(Marker marker);

        void hideInfoWindow(Marker marker);

        boolean isInfoWindowShown(Marker marker);
    }

    private final String id;
    private final Owner owner;
    private volatile LatLng position;
    private volatile String title;
    private volatile String snippet;
    private volatile BitmapDescriptor icon;
    private volatile boolean visible;

    /**
     * Builds the marker straight from options; in the library apps get markers from
     * GoogleMap.addMarker rather than by constructing them.
     */
    public Marker(String id, MarkerOptions options, Owner owner) {
        this.id = id;
        this.owner = owner;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
        this.visible = options.isVisible();
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** The current icon (stand-in accessor, for inspection); null means the default pin. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            owner.hideInfoWindow(this);
        }
    }

    public void remove() {
        owner.remove(this);
    }

    public void showInfoWindow() {
        owner.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        owner.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return owner.isInfoWindowShown(this);
    }

    @Override
    public String toString() {
        return "Marker{" + id + ", " + position + ", title=" + title + "}";
    }
}
