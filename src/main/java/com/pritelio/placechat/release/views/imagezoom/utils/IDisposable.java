package com.pritelio.placechat.release.views.imagezoom.utils;

/**
 * Implements functionality to properly delete/empty unstructured objects
 */

public interface IDisposable {
    /**
     * Disposes used objects. Use this method when you are finishing work with the object, or want it to be garbage-collected.
     */
    void dispose();
}
