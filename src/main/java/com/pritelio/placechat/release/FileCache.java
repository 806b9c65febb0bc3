/*
 * Maps URLs to files in one cache directory and keeps that directory under a fixed byte total. The
 * constructor picks the directory once. getFile and deleteFile derive the same file name from a
 * URL, and checkCacheSize empties the directory when it grows too large.
 */
package com.pritelio.placechat.release;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileCache {
    private File cacheDir;
    private final long MAX_SIZE = 10485760L; //10 MB

    public FileCache(Context context){
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheDir = new File(
                    Environment.getExternalStorageDirectory(),
                    ".placechat"
            );
        }
        else {
            cacheDir=context.getCacheDir();
        }

        if(!cacheDir.exists()) cacheDir.mkdirs();
    }

    public File getFile(String url) {
        // The name is the decimal string of url.hashCode(), so the same URL maps to the same file
        // on every call.
        String filename = String.valueOf(url.hashCode());
        return new File(cacheDir, filename);
    }

    public void deleteFile(String url){
        String filename = String.valueOf(url.hashCode());
        File f = new File(cacheDir, filename);
        if (f.exists()) f.delete();
    }

    public void checkCacheSize() {
        long cacheSize = 0;
        File[] cacheDirFiles = cacheDir.listFiles();
        if (cacheDirFiles == null) return;
        for (File f: cacheDirFiles) {
            cacheSize += f.length();
        }
        System.out.println("FILE_CACHE_CHECK : cacheSize : " + cacheSize + " MAX_SIZE : " + MAX_SIZE);
        // Past the limit, every top-level entry is deleted, not only the oldest. For example,
        // eleven 1 MB files total 11534336 bytes, which exceeds 10485760, so all eleven are
        // removed.
        if (cacheSize > this.MAX_SIZE) {
            for (File f: cacheDirFiles) {
                f.delete();
            }
        }
    }

    public void clear(){
        File[] files=cacheDir.listFiles();
        if(files==null)
            return;
        for(File f:files)
            f.delete();
    }
}
