/*
 * Process-wide in-memory cache with two separate stores: plain bitmaps, and map marker descriptors
 * built from bitmaps. Each store keeps a running byte total and a limit that the constructor
 * derives from the maximum heap size. Before each insert the total is compared with the limit, and
 * the whole store is emptied when it is over, so no single entry is ever evicted. Callers get the
 * one instance through getInstance and look up entries by string id.
 */
package com.pritelio.placechat.release;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MemoryCache {
    private static final String TAG = "MemoryCache";
    /**
     * The synchronized wrappers make each single map call atomic. However, containsKey followed by
     * get or remove is two separate calls, and the size counters are plain fields outside that
     * lock.
     */
    private Map<String, Bitmap> cache= Collections.synchronizedMap(new HashMap<String, Bitmap>(50));
    private Map<String, BitmapDescriptor> cacheMarkers= Collections.synchronizedMap(new HashMap<String, BitmapDescriptor>(50));
    private long size = 0;
    private long limit = 1000000;
    private long limitMarkers;
    private long sizeMarkers;
    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile MemoryCache mDefaultInstance;

    private MemoryCache() {
        //bitmaps use 1/6 and markers 1/4 of the max heap size
        setLimit(Runtime.getRuntime().maxMemory() / 6);
        setLimitMarkers(Runtime.getRuntime().maxMemory() / 4);
    }

    /**
     * Reads the volatile field once without locking and locks only when it is null. It re-checks
     * inside the lock so two racing threads cannot both construct an instance.
     */
    public static MemoryCache getInstance(){
        MemoryCache instance = mDefaultInstance;
        if (instance == null) {
            synchronized (MemoryCache.class) {
                instance = mDefaultInstance;
                if (instance == null) {
                    instance = new MemoryCache();
                    mDefaultInstance = instance;
                }
            }
        }
        return instance;
    }

    void setLimit(long new_limit){
        limit=new_limit;
        Log.i(TAG, "MemoryCache will use up to " + limit / 1024. / 1024. + "MB");
    }

    void setLimitMarkers(long new_limit) {
        limitMarkers=new_limit;
        Log.i(TAG,"MemoryCache will use up to "+limit/1024./1024.+"MB");
    }

    public Bitmap get(String id){
        try{
            if(!cache.containsKey(id))
                return null;
            return cache.get(id);

        }catch(NullPointerException ex){
            ex.printStackTrace();
            return null;
        }
    }

    public BitmapDescriptor getMarker(String id) {
        try{
            if(!cacheMarkers.containsKey(id))
                return null;
            return cacheMarkers.get(id);

        }catch(NullPointerException ex){
            ex.printStackTrace();
            return null;
        }
    }

    public boolean contains(String id){
        return cache.containsKey(id);
    }

    public boolean containsMarker(String id) {
        return cacheMarkers.containsKey(id);
    }

    public void remove(String id){
        try{
            if(cache.containsKey(id))
            {
                cache.remove(id);
            }

        }catch(NullPointerException ex){
            ex.printStackTrace();
        }
    }

    public void removeMarker(String id) {
        try{
            if(cacheMarkers.containsKey(id))
            {
                cacheMarkers.remove(id);
            }
        }catch(NullPointerException ex){
            ex.printStackTrace();
        }
    }

    /**
     * The limit is checked before this bitmap is counted, so the total can exceed the limit until
     * the next put clears the store. Replacing an existing id first subtracts the old bitmap's
     * size. Errors are printed and swallowed.
     */
    public void put(String id, Bitmap bitmap){
        try{
            checkSize();
            if(cache.containsKey(id))
            {
                size-=getSizeInBytes(cache.get(id));
            }
            cache.put(id, bitmap);
            size+=getSizeInBytes(bitmap);

        } catch(Throwable th){
            th.printStackTrace();
        }
    }

    /**
     * Converts the bitmap to a BitmapDescriptor, caches it under id and returns it, or returns
     * null if any step threw.
     */
    public BitmapDescriptor putMarker(String id, Bitmap bitmap) {
        BitmapDescriptor bmpDescriptor = null;
        try{
            checkSizeMarkers();
            if (cacheMarkers.containsKey(id))
            {
                sizeMarkers -= getSizeInBytes(bitmap);
            }
            bmpDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
            cacheMarkers.put(id, bmpDescriptor);
            sizeMarkers+=getSizeInBytes(bitmap);

        } catch(Throwable th){
            th.printStackTrace();
        }
        return bmpDescriptor;
    }

    private void checkSize() {
        if(size>limit){
            clear();
        }
    }

    private void checkSizeMarkers() {
        if(sizeMarkers>limitMarkers){
            clearMarkers();
        }
    }

    public void clear() {
        try{
            Log.d("ImageLoaderDebug", "clear cache now");
            cache.clear();
            size=0;
        }catch(NullPointerException ex){
            ex.printStackTrace();
        }
    }

    public void clearMarkers() {
        try{
            Log.d("ImageLoaderDebug", "clear cache now");
            cacheMarkers.clear();
            sizeMarkers = 0;
        }catch(NullPointerException ex){
            ex.printStackTrace();
        }
    }

    /**
     * Counts the pixel buffer as row bytes times height. For example, a 100 by 100 ARGB_8888
     * bitmap has 400-byte rows, giving 40000 bytes.
     */
    long getSizeInBytes(Bitmap bitmap) {
        if(bitmap==null)
            return 0;
        return bitmap.getRowBytes() * bitmap.getHeight();
    }
}
