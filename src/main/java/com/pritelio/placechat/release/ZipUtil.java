/*
 * Extracts a zip archive beside itself. unzip derives a folder name from the file name and asks
 * hasTopFolder whether every entry already sits under that name, which picks the target folder. It
 * then walks the entries, making directories and streaming each file through copy, after checking
 * each entry's canonical path against the target. Any IOException stops the walk, is printed and
 * becomes false. Files written before the failure stay on disk, and the ZipFile is closed whenever
 * it was opened.
 */
package com.pritelio.placechat.release;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks downloaded sticker archives.
 */
public class ZipUtil {

    /**
     * copy streams each entry through one buffer of this size, so memory use does not grow with
     * entry size.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * Unpacks "dir/name.zip" so that its files end up under "dir/name/". An archive whose entries
     * all sit in a top folder named "name" is unpacked into "dir" as it is; otherwise the entries
     * go into "dir/name". Entries that would leave the target folder are refused. Returns false,
     * and leaves the archive in place, when the file is missing or cannot be read.
     */
    public static boolean unzip(File zip) {
        if (zip == null || !zip.isFile()) {
            return false;
        }
        File parent = zip.getAbsoluteFile().getParentFile();
        String name = zip.getName();
        // The suffix test ignores case, so "Pack.ZIP" gives the name "Pack".
        if (name.toLowerCase().endsWith(".zip")) {
            name = name.substring(0, name.length() - 4);
        }
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zip);
            // Both layouts end in the same place: for pack.zip, an entry "pack/a.png" goes into
            // dir, and an entry "a.png" goes into dir/pack, giving dir/pack/a.png either way.
            File target = hasTopFolder(zipFile, name) ? parent : new File(parent, name);
            if (!target.exists() && !target.mkdirs()) {
                return false;
            }
            // The trailing separator stops a sibling such as dir/pack2 from passing the prefix
            // test for dir/pack/.
            String targetPath = target.getCanonicalPath() + File.separator;
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(target, entry.getName());
                // The canonical form resolves "..", so "../x.png" under dir/pack becomes dir/x.png
                // and is refused. Adding the separator on this side too lets an entry that
                // resolves to the target itself pass.
                if (!(out.getCanonicalPath() + File.separator).startsWith(targetPath)) {
                    throw new IOException("Entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    if (!out.isDirectory() && !out.mkdirs()) {
                        throw new IOException("Cannot create " + out);
                    }
                    continue;
                }
                // Archives need not hold a directory entry for every folder, so parents are made
                // here as well.
                File outParent = out.getParentFile();
                if (outParent != null && !outParent.isDirectory() && !outParent.mkdirs()) {
                    throw new IOException("Cannot create " + outParent);
                }
                copy(zipFile.getInputStream(entry), out);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * True only when there is at least one entry and every entry name starts with "name/". An
     * empty archive gives false. Zip entry names use "/" on every platform.
     */
    private static boolean hasTopFolder(ZipFile zipFile, String name) {
        String prefix = name + "/";
        boolean any = false;
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            String entryName = entries.nextElement().getName();
            if (!entryName.startsWith(prefix) && !entryName.equals(name + "/")) {
                return false;
            }
            any = true;
        }
        return any;
    }

    /**
     * Overwrites any existing file. The input is closed first, and the nested finally closes the
     * output even if that throws.
     */
    private static void copy(InputStream in, File out) throws IOException {
        InputStream input = new BufferedInputStream(in);
        OutputStream output = new FileOutputStream(out);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            // read returns -1 at the end and may fill only part of the buffer, so only count bytes
            // are written.
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        } finally {
            try {
                input.close();
            } finally {
                output.close();
            }
        }
    }
}
