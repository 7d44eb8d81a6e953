/*
 * Keeps the game's settings and progress in one shared object that is mirrored to a single record
 * in an MIDP record store. getInstance creates the object on first use. Its constructor opens the
 * store and then either writes a default record or reads the stored record back field by field.
 * Callers change the public fields directly. apply then marks a save as pending and overwrites the
 * remembered record, and close writes once more before closing the store. If the load or the first
 * write fails, recordId stays null and save writes nothing.
 */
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
 * (the match's detail), keysSet the default keys set, menuStage the intro answered, language 1
 * English, opponentIndex the dunk contest's opponent, keyLeft to keyFire the key codes,
 * soundEnabled the music (intro and options), sfxOn the effects, weaponLevel, armorLevel and
 * shieldLevel the SMS credits of modes 0 to 2, potionCount, keyCount and mapFlags their trial
 * used, recordHundreds, recordTens and recordOnes the dunk record's three digits and recordFrame
 * its frame.
 */
public final class SaveData {
    public boolean firstRun;
    public byte level;
    public boolean keysSet;
    public byte difficulty;
    public byte lives;
    public byte menuStage;
    public byte language;
    public byte opponentIndex;
    public byte itemCount;
    public int keyLeft;
    public int keyRight;
    public int keyUp;
    public int keyDown;
    public int keyFire;
    public boolean sfxOn;
    public boolean soundEnabled;
    public int gold;
    public byte weaponLevel = 0;
    public byte armorLevel = 0;
    public byte shieldLevel = 0;
    public byte potionCount = 0;
    public byte keyCount = 0;
    public byte mapFlags = 0;
    public int recordHundreds = 0;
    public int recordTens = 0;
    public int recordOnes = 0;
    public int recordFrame = 0;
    /**
     * The shared instance, built on the first getInstance call.
     */
    private static SaveData instance = null;
    /**
     * Id of the record that save overwrites. It is null until a record has been added or fully
     * read, and again after close; while it is null, save does nothing.
     */
    private Integer recordId = null;
    private RecordStore recordStore;
    /**
     * A nonzero value marks a pending write. save writes only while the value is nonzero and then
     * sets it back to 0.
     */
    public int saveRequested = 0;

    /**
     * Opening with create set to true makes the store on first launch. An empty store gets a
     * default record; otherwise an existing record is loaded.
     */
    protected SaveData() {
        this.recordId = null;
        try {
            this.recordStore = RecordStore.openRecordStore("SSBBAC", true);
            // A new or empty store takes the default path and returns early without reading
            // anything.
            if (this.recordStore == null || this.recordStore.getNumRecords() <= 0) {
                resetToDefaults();
                try {
                    byte[] data = toBytes();
                    try {
                        int id = this.recordStore.addRecord(data, 0, data.length);
                        // Keeping the new id lets later saves overwrite this same record instead
                        // of adding another.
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
                // This class adds a record only to an empty store, so the first id the enumeration
                // yields is taken as the saved record.
                RecordEnumeration enumeration = this.recordStore.enumerateRecords(null, null, false);
                if (enumeration.hasNextElement()) {
                    try {
                        int id = enumeration.nextRecordId();
                        try {
                            byte[] data = this.recordStore.getRecord(id);
                            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                            // Reads must follow the write order in toBytes exactly, and only a
                            // stored 1 reads as true. A shorter record throws EOFException, an
                            // IOException. The fields read so far keep their values, the rest keep
                            // their initial values, and recordId stays null.
                            this.firstRun = in.readByte() == 1;
                            this.level = in.readByte();
                            this.keysSet = in.readByte() == 1;
                            this.difficulty = in.readByte();
                            this.lives = in.readByte();
                            this.menuStage = in.readByte();
                            this.language = in.readByte();
                            this.opponentIndex = in.readByte();
                            this.itemCount = in.readByte();
                            this.keyLeft = in.readInt();
                            this.keyRight = in.readInt();
                            this.keyUp = in.readInt();
                            this.keyDown = in.readInt();
                            this.keyFire = in.readInt();
                            this.sfxOn = in.readByte() == 1;
                            this.soundEnabled = in.readByte() == 1;
                            this.gold = in.readInt();
                            this.weaponLevel = in.readByte();
                            this.armorLevel = in.readByte();
                            this.shieldLevel = in.readByte();
                            this.potionCount = in.readByte();
                            this.keyCount = in.readByte();
                            this.mapFlags = in.readByte();
                            this.recordHundreds = in.readInt();
                            this.recordTens = in.readInt();
                            this.recordOnes = in.readInt();
                            this.recordFrame = in.readInt();
                            in.close();
                            // recordId is set only after a complete read, so a truncated record is
                            // never overwritten by save.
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
            // Any other failure, such as the store failing to open, falls back to defaults with no
            // record id, so nothing is saved during this run.
            resetToDefaults();
        }
    }

    /**
     * lives starts at 1, every other number at 0 and every flag at false. recordId and
     * saveRequested are left unchanged.
     */
    private void resetToDefaults() {
        this.firstRun = true;
        this.level = (byte) 0;
        this.keysSet = false;
        this.difficulty = (byte) 0;
        this.lives = (byte) 1;
        this.menuStage = (byte) 0;
        this.language = (byte) 0;
        this.opponentIndex = (byte) 0;
        this.itemCount = (byte) 0;
        this.keyLeft = 0;
        this.keyRight = 0;
        this.keyUp = 0;
        this.keyDown = 0;
        this.keyFire = 0;
        this.sfxOn = false;
        this.soundEnabled = false;
        this.gold = 0;
        this.weaponLevel = (byte) 0;
        this.armorLevel = (byte) 0;
        this.shieldLevel = (byte) 0;
        this.potionCount = (byte) 0;
        this.keyCount = (byte) 0;
        this.mapFlags = (byte) 0;
        this.recordHundreds = 0;
        this.recordTens = 0;
        this.recordOnes = 0;
        this.recordFrame = 0;
    }

    // Field order here must match the read order in the constructor.
    private byte[] toBytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // writeByte keeps only the low 8 bits, and booleans are written as 1 or 0.
        out.writeByte(this.firstRun ? 1 : 0);
        out.writeByte(this.level);
        out.writeByte(this.keysSet ? 1 : 0);
        out.writeByte(this.difficulty);
        out.writeByte(this.lives);
        out.writeByte(this.menuStage);
        out.writeByte(this.language);
        out.writeByte(this.opponentIndex);
        out.writeByte(this.itemCount);
        // Each int takes 4 big-endian bytes, so key codes keep their full range, negative values
        // included.
        out.writeInt(this.keyLeft);
        out.writeInt(this.keyRight);
        out.writeInt(this.keyUp);
        out.writeInt(this.keyDown);
        out.writeInt(this.keyFire);
        out.writeByte(this.sfxOn ? 1 : 0);
        out.writeByte(this.soundEnabled ? 1 : 0);
        out.writeInt(this.gold);
        out.writeByte(this.weaponLevel);
        out.writeByte(this.armorLevel);
        out.writeByte(this.shieldLevel);
        out.writeByte(this.potionCount);
        out.writeByte(this.keyCount);
        out.writeByte(this.mapFlags);
        out.writeInt(this.recordHundreds);
        out.writeInt(this.recordTens);
        out.writeInt(this.recordOnes);
        out.writeInt(this.recordFrame);
        // DataOutputStream hands each write straight to the byte array stream, so the array is
        // already complete before close.
        byte[] data = bytes.toByteArray();
        out.close();
        return data;
    }

    public final void save() {
        // Nothing is written unless a save is pending and a record id is known. After close or a
        // failed load, for example, save returns at once.
        if (this.saveRequested == 0 || this.recordId == null) {
            return;
        }
        try {
            byte[] data = toBytes();
            try {
                // setRecord replaces the whole record with the new bytes.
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
        // The flag is cleared even when the write failed, so the next save call does not retry a
        // failed write.
        this.saveRequested = 0;
    }

    /**
     * Requests a save and writes the record now.
     */
    public final void apply() {
        this.saveRequested = 1;
        save();
    }

    public final void close() {
        // save writes only when a request is pending, so close writes pending changes but never
        // forces a write.
        save();
        try {
            this.recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With recordId null, later save calls do nothing. The shared instance is kept, so
        // getInstance still returns this closed object.
        this.recordId = null;
    }

    /**
     * The first call opens the store and loads or writes the record; later calls return the same
     * object.
     */
    public static SaveData getInstance() {
        if (instance == null) {
            instance = new SaveData();
        }
        return instance;
    }
}
