package com.gardelin.game.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Persisted as one 57-byte record in store "SSBBAC": 17 one-byte fields plus 10 ints of 4 bytes,
 * written in the order of toBytes. What the game keeps in the fields: level the options' level
 * (the match's detail), tutorialDone the default keys set, stage the intro answered, worldIndex
 * the language (1 English), characterType the dunk contest's opponent, coins, highScore,
 * totalKills, playTime and experience the left, right, up, down and fire key codes, soundEnabled
 * the music (intro and options), musicEnabled the effects, weaponLevel, armorLevel and
 * shieldLevel the SMS credits of modes 0 to 2, potionCount, keyCount and mapFlags their trial
 * used, checkpoint, bestTime and seed the dunk record's three digits and bonus its frame.
 */
public final class SaveData {
    public boolean firstRun;
    public byte level;
    public boolean tutorialDone;
    public byte difficulty;
    public byte lives;
    public byte stage;
    public byte worldIndex;
    public byte characterType;
    public byte itemCount;
    public int coins;
    public int highScore;
    public int totalKills;
    public int playTime;
    public int experience;
    public boolean musicEnabled;
    public boolean soundEnabled;
    public int gold;
    public byte weaponLevel = 0;
    public byte armorLevel = 0;
    public byte shieldLevel = 0;
    public byte potionCount = 0;
    public byte keyCount = 0;
    public byte mapFlags = 0;
    public int checkpoint = 0;
    public int bestTime = 0;
    public int seed = 0;
    public int bonus = 0;
    private static SaveData instance = null;
    private Integer recordId = null;
    private RecordStore recordStore;
    /**
     * Any nonzero value lets save() write; save() clears it back to 0.
     */
    public int saveRequested = 0;

    protected SaveData() {
        this.recordId = null;
        try {
            // The second argument creates the store when it does not exist yet.
            this.recordStore = RecordStore.openRecordStore("SSBBAC", true);
            // An empty store gets a default record, and its id is kept so save() can later
            // overwrite it in place.
            if (this.recordStore == null || this.recordStore.getNumRecords() <= 0) {
                resetToDefaults();
                try {
                    byte[] data = toBytes();
                    try {
                        int id = this.recordStore.addRecord(data, 0, data.length);
                        this.recordId = new Integer(id);
                    } catch (RecordStoreNotOpenException e) {
                        e.printStackTrace();
                    } catch (RecordStoreFullException e) {
                        e.printStackTrace();
                    } catch (RecordStoreException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return;
            }
            try {
                // Only the first record the enumeration returns is loaded; any further records are
                // ignored.
                RecordEnumeration enumeration = this.recordStore.enumerateRecords(null, null, false);
                if (enumeration.hasNextElement()) {
                    try {
                        int id = enumeration.nextRecordId();
                        try {
                            byte[] data = this.recordStore.getRecord(id);
                            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                            // Reads must follow the exact order and widths of toBytes. A record
                            // shorter than 57 bytes throws an IOException midway, which leaves the
                            // fields read so far and recordId still null.
                            this.firstRun = in.readByte() == 1;
                            this.level = in.readByte();
                            this.tutorialDone = in.readByte() == 1;
                            this.difficulty = in.readByte();
                            this.lives = in.readByte();
                            this.stage = in.readByte();
                            this.worldIndex = in.readByte();
                            this.characterType = in.readByte();
                            this.itemCount = in.readByte();
                            this.coins = in.readInt();
                            this.highScore = in.readInt();
                            this.totalKills = in.readInt();
                            this.playTime = in.readInt();
                            this.experience = in.readInt();
                            this.musicEnabled = in.readByte() == 1;
                            this.soundEnabled = in.readByte() == 1;
                            this.gold = in.readInt();
                            this.weaponLevel = in.readByte();
                            this.armorLevel = in.readByte();
                            this.shieldLevel = in.readByte();
                            this.potionCount = in.readByte();
                            this.keyCount = in.readByte();
                            this.mapFlags = in.readByte();
                            this.checkpoint = in.readInt();
                            this.bestTime = in.readInt();
                            this.seed = in.readInt();
                            this.bonus = in.readInt();
                            in.close();
                            // Set only after every field is read, so a failed load leaves save()
                            // doing nothing.
                            this.recordId = new Integer(id);
                        } catch (RecordStoreException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (InvalidRecordIDException e) {
                        e.printStackTrace();
                    }
                }
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            // Any other failure falls back to defaults and does not change recordId.
            resetToDefaults();
        }
    }

    /**
     * New games start with one life and firstRun true; every other field is zero or false.
     */
    private void resetToDefaults() {
        this.firstRun = true;
        this.level = (byte) 0;
        this.tutorialDone = false;
        this.difficulty = (byte) 0;
        this.lives = (byte) 1;
        this.stage = (byte) 0;
        this.worldIndex = (byte) 0;
        this.characterType = (byte) 0;
        this.itemCount = (byte) 0;
        this.coins = 0;
        this.highScore = 0;
        this.totalKills = 0;
        this.playTime = 0;
        this.experience = 0;
        this.musicEnabled = false;
        this.soundEnabled = false;
        this.gold = 0;
        this.weaponLevel = (byte) 0;
        this.armorLevel = (byte) 0;
        this.shieldLevel = (byte) 0;
        this.potionCount = (byte) 0;
        this.keyCount = (byte) 0;
        this.mapFlags = (byte) 0;
        this.checkpoint = 0;
        this.bestTime = 0;
        this.seed = 0;
        this.bonus = 0;
    }

    // Field order here must match the read order in the constructor.
    private byte[] toBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(this.firstRun ? 1 : 0);
        out.writeByte(this.level);
        out.writeByte(this.tutorialDone ? 1 : 0);
        out.writeByte(this.difficulty);
        out.writeByte(this.lives);
        out.writeByte(this.stage);
        out.writeByte(this.worldIndex);
        out.writeByte(this.characterType);
        out.writeByte(this.itemCount);
        out.writeInt(this.coins);
        out.writeInt(this.highScore);
        out.writeInt(this.totalKills);
        out.writeInt(this.playTime);
        out.writeInt(this.experience);
        out.writeByte(this.musicEnabled ? 1 : 0);
        out.writeByte(this.soundEnabled ? 1 : 0);
        out.writeInt(this.gold);
        out.writeByte(this.weaponLevel);
        out.writeByte(this.armorLevel);
        out.writeByte(this.shieldLevel);
        out.writeByte(this.potionCount);
        out.writeByte(this.keyCount);
        out.writeByte(this.mapFlags);
        out.writeInt(this.checkpoint);
        out.writeInt(this.bestTime);
        out.writeInt(this.seed);
        out.writeInt(this.bonus);
        byte[] data = bytes.toByteArray();
        out.close();
        return data;
    }

    public final void save() {
        // Writes only when a save was requested and a record id is known from loading or creating
        // the record.
        if (this.saveRequested == 0 || this.recordId == null) {
            return;
        }
        try {
            byte[] data = toBytes();
            try {
                this.recordStore.setRecord(this.recordId.intValue(), data, 0, data.length);
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (InvalidRecordIDException e) {
                e.printStackTrace();
            } catch (RecordStoreFullException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Cleared even when the write failed, so a failed save is not retried until it is
        // requested again.
        this.saveRequested = 0;
    }

    /**
     * Requests a save and writes the record now.
     */
    public final void apply() {
        this.saveRequested = 1;
        save();
    }

    /**
     * Pending data is written before the store closes. With recordId null afterwards, later save()
     * calls return without writing.
     */
    public final void close() {
        save();
        try {
            this.recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.recordId = null;
    }

    /**
     * The first call opens or creates the store and loads it; later calls return that same object.
     */
    public static SaveData getInstance() {
        if (instance == null) {
            instance = new SaveData();
        }
        return instance;
    }
}
