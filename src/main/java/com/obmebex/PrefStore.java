/*
 * Packs the language, the music and sound flags and three save slots into one byte record in a
 * record store, and reads it back into the same GameScreen fields. loadPref must read every field
 * in exactly the order savePref writes it, or all later values shift. Per slot, the record holds
 * an unlock flag, a level, a score, five ints, five strings and a 4 × 8 grid of ints.
 */
package com.obmebex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

// Static class for save/load game preferences and player progress to persistent storage (RMS).
public final class PrefStore {
    private static final String STORE_NAME = "RMS";
    private static final int SLOT_COUNT = 3;
    /**
     * This count sets the slot arrays' shape as well: LEVEL_COUNT + 1 stats and names, and
     * LEVEL_COUNT × 2 cells per level.
     */
    private static final int LEVEL_COUNT = 4;

    // Unused list of game keys.
    static {
        String[] gameKeys = { "GAME_YATS", "GAME_DADA", "GAME_BAG" };
    }

    // Serialize all game settings and progress to persistent storage.
    public static void savePref() {
        ByteArrayOutputStream byteBuf = null;
        DataOutputStream out = null;
        try {
            byteBuf = new ByteArrayOutputStream();
            out = new DataOutputStream(byteBuf);

            out.writeUTF(GameScreen.languageCode);
            out.writeBoolean(GameScreen.musicOn);
            out.writeBoolean(GameScreen.soundOn);

            for (int slot = 0; slot < SLOT_COUNT; slot++) {
                out.writeBoolean(GameScreen.slotUnlocked[slot]);
                out.writeInt(GameScreen.slotLevel[slot]);
                out.writeInt(GameScreen.slotScore[slot]);
                for (int stat = 0; stat < LEVEL_COUNT + 1; stat++) {
                    out.writeInt(GameScreen.slotStats[slot][stat]);
                }
                for (int stat = 0; stat < LEVEL_COUNT + 1; stat++) {
                    // writeUTF needs every name to be non-null, so each slot must hold five
                    // strings before saving.
                    out.writeUTF(GameScreen.slotNames[slot][stat]);
                }
                for (int level = 0; level < LEVEL_COUNT; level++) {
                    for (int cell = 0; cell < LEVEL_COUNT * 2; cell++) {
                        out.writeInt(GameScreen.levelLayouts[slot][level][cell]);
                    }
                }
            }
            out.flush();

            // The store is created with the current record size only when it does not exist yet.
            // The whole buffer is then written in one call.
            if (!RmsStorage.exists(STORE_NAME)) {
                RmsStorage.create(STORE_NAME, byteBuf.size());
            }
            RmsStorage.write(STORE_NAME, byteBuf.toByteArray());
            byteBuf.close();
            out.close();
        } catch (Exception ex) {
            // A failed save leaves the stored record as it was, records the error and calls
            // GameScreen.reserved.
            GameScreen.lastError = new StringBuffer().append("rms.savePref ").append(ex.toString()).toString();
            new StringBuffer().append("SavePref\n").append(ex.toString()).toString();
            GameScreen.reserved();
        }
    }

    // Read saved game settings and progress from persistent storage; returns true if data existed.
    public static boolean loadPref() {
        ByteArrayInputStream byteBuf = null;
        DataInputStream in = null;
        try {
            byte[] bytes = null;
            bytes = RmsStorage.read(STORE_NAME);
            // A missing record is the first-run case. It returns false and leaves the defaults
            // untouched.
            if (bytes == null) {
                return false;
            }
            byteBuf = new ByteArrayInputStream(bytes);
            in = new DataInputStream(byteBuf);

            try {
                // These reads assign fields as they go, so a short or damaged record leaves the
                // fields read so far overwritten and the rest at their old values, and the method
                // returns false.
                GameScreen.languageCode = in.readUTF();
                GameScreen.musicOn = in.readBoolean();
                GameScreen.soundOn = in.readBoolean();

                for (int slot = 0; slot < SLOT_COUNT; slot++) {
                    GameScreen.slotUnlocked[slot] = in.readBoolean();
                    GameScreen.slotLevel[slot] = in.readInt();
                    GameScreen.slotScore[slot] = in.readInt();
                    for (int stat = 0; stat < LEVEL_COUNT + 1; stat++) {
                        GameScreen.slotStats[slot][stat] = in.readInt();
                    }
                    for (int stat = 0; stat < LEVEL_COUNT + 1; stat++) {
                        GameScreen.slotNames[slot][stat] = in.readUTF();
                    }
                    for (int level = 0; level < LEVEL_COUNT; level++) {
                        for (int cell = 0; cell < LEVEL_COUNT * 2; cell++) {
                            GameScreen.levelLayouts[slot][level][cell] = in.readInt();
                        }
                    }
                }
            } catch (Exception ex) {
                GameScreen.lastError = new StringBuffer().append("rms.loadPref ").append(ex.toString()).toString();
                return false;
            }

            byteBuf.close();
            in.close();
            // True means the whole layout was read without error.
            return true;
        } catch (Exception ex) {
            GameScreen.lastError = new StringBuffer().append("rms.loadPref ").append(ex.toString()).toString();
            return false;
        }
    }
}
