/*
 * Supplies the id that AdapterList uses as its map key.
 */
package com.pritelio.placechat.release.models;

public interface Mappable {

    public Object getId();

}
