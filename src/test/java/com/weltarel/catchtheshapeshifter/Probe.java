/*
 * Reaches private members by reflection, fills pooled game events, and builds asset managers for
 * the tests. It also keeps and puts back the per-level run-time fields of the static level table.
 * Each reflective failure is rethrown as an AssertionError, so a bad member name fails the calling
 * test at that point. saveLevels and restoreLevels work as a pair: the second reads, by position,
 * the array the first returned.
 */
package com.weltarel.catchtheshapeshifter;

import android.content.res.ApkAssets;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test support: reaches private members, builds events and asset managers, and keeps a copy of
 * LEVELS for tests that change it.
 */
final class Probe {
    /**
     * Only static helpers; the class is never instantiated.
     */
    private Probe() {
    }

    /**
     * getDeclaredMethod looks only at the runtime class itself, so the method must take no
     * arguments and be declared there, not inherited.
     */
    static Object call(Object owner, String name) {
        try {
            Method m = owner.getClass().getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Taking the declaring class separately lets a caller read a field a superclass declares, as
     * with ShadowSoundPool's playedSounds read through a subclass shadow.
     */
    static Object get(Object owner, Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Uses the runtime class, so it finds only fields that class itself declares.
     */
    static Object get(Object owner, String name) {
        return get(owner, owner.getClass(), name);
    }

    /**
     * Only type, code and text are set here on the event GameEvent.obtain hands out.
     */
    static GameEvent event(EventType type, int code, String text) {
        GameEvent e = GameEvent.obtain();
        e.type = type;
        e.code = code;
        e.text = text;
        return e;
    }

    /** LEVELS is static and mutable: keep a copy of its run-time fields. */
    static Object[] saveLevels() {
        Object[] saved = new Object[GameThread.LEVELS.length];
        for (int i = 0; i < saved.length; i++) {
            LevelConfig l = GameThread.LEVELS[i];
            // Boxed in the order bestTime, attemptCount, dirty; restoreLevels casts the same three
            // indices back.
            saved[i] = new Object[] {l.bestTime, l.attemptCount, l.dirty};
        }
        return saved;
    }

    /**
     * Expects an array from saveLevels, no longer than LEVELS.
     */
    static void restoreLevels(Object[] saved) {
        for (int i = 0; i < saved.length; i++) {
            Object[] s = (Object[]) saved[i];
            LevelConfig l = GameThread.LEVELS[i];
            l.bestTime = (Float) s[0];
            l.attemptCount = (Integer) s[1];
            l.dirty = (Boolean) s[2];
        }
    }

    /** An AssetManager serving the given files as assets, stored uncompressed so openFd works. */
    static AssetManager assets(Map<String, byte[]> files) throws IOException {
        File zip = File.createTempFile("assets", ".zip");
        zip.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                // The "assets/" prefix is what lets the AssetManager serve each entry under its
                // bare map key.
                ZipEntry e = new ZipEntry("assets/" + f.getKey());
                CRC32 crc = new CRC32();
                crc.update(f.getValue());
                // ZipOutputStream needs size and CRC before putNextEntry for a STORED entry, which
                // is why both are computed first.
                e.setMethod(ZipEntry.STORED);
                e.setSize(f.getValue().length);
                e.setCrc(crc.getValue());
                out.putNextEntry(e);
                out.write(f.getValue());
                out.closeEntry();
            }
        }
        return new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(zip.getPath())).build();
    }
}
