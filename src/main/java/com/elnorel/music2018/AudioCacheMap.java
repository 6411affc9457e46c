/*
 * Keeps the per-URI cache entries in a HashMap and turns them into one binary record stream, used
 * both for the Parcelable form and for the saved file. writeTo and readFrom define that stream,
 * and writeToParcel and CREATOR wrap it in a byte array. Setters create entries on demand while
 * getters fall back to a blank item. setStatus alone notifies the listener, and only on a real
 * change. The naming methods map a URI to file names in a folder under the shared music directory.
 */
package com.elnorel.music2018;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache map: one CacheItem per URI. It travels as a Parcelable and is saved in the same
 * format by AudioCacheSaver. The listener is not parcelled.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            try {
                // The whole map arrives as one byte array. An IOException means the array was cut
                // short and is rethrown unchecked, while an unknown status name propagates as
                // IllegalArgumentException.
                return readFrom(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * The listener is not in the stream, so a map that crossed a parcel or was read from a file
     * has none until one is set.
     */
    private CacheListener listener;

    public AudioCacheMap() {
        super();
    }

    /**
     * Reads a map written by writeTo.
     */
    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less gives an empty map. A URI repeated in the stream reuses one
        // entry, so its last record wins. Fields are read in exactly the order writeTo writes
        // them.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = map.entry(in.readUTF());
            // Statuses are stored by name, so valueOf throws IllegalArgumentException for a name
            // the enum no longer has.
            item.status = CacheStatus.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.filePath = in.readUTF();
            item.fileExists = in.readBoolean();
        }
        return map;
    }

    /**
     * Writes every entry: URI, status, progress, path and whether the file exists.
     */
    void writeTo(DataOutputStream out) throws IOException {
        // writeUTF limits each string to 65535 encoded bytes and throws UTFDataFormatException
        // beyond that.
        out.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeUTF(item.filePath);
            out.writeBoolean(item.fileExists);
        }
        out.flush();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            this.writeTo(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        dest.writeByteArray(bytes.toByteArray());
    }

    /**
     * The entry of fileName, created when absent.
     */
    private CacheItem entry(String fileName) {
        CacheItem item = this.items.get(fileName);
        if (item == null) {
            item = new CacheItem();
            this.items.put(fileName, item);
        }
        return item;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public CacheStatus getStatus(String fileName) {
        return this.getItem(fileName).status;
    }

    @Override
    public void setProgress(String fileName, int progress) {
        this.entry(fileName).progress = progress;
    }

    @Override
    public void setProgressStatus(String fileName, int progress, CacheStatus status) {
        // Progress is stored first so that a listener woken by the status change already sees the
        // new progress.
        this.setProgress(fileName, progress);
        this.setStatus(fileName, status);
    }

    /**
     * Tells the listener when the status changes.
     */
    @Override
    public void setStatus(String fileName, CacheStatus status) {
        CacheItem item = this.entry(fileName);
        // Setting the current status again is silent. On an absent URI this still creates the
        // entry, so setting NONE there creates it without any notification.
        if (item.status != status) {
            item.status = status;
            if (this.listener != null) {
                this.listener.onStatusChange(fileName, status);
            }
        }
    }

    @Override
    public void setFilePath(String fileName, String filePath) {
        this.entry(fileName).filePath = filePath;
    }

    @Override
    public void setFileExists(String fileName, boolean fileExists) {
        this.entry(fileName).fileExists = fileExists;
    }

    @Override
    public CacheItem getItem(String fileName) {
        // For an absent URI a new blank item is returned on every call; changing it adds nothing
        // to the map.
        CacheItem item = this.items.get(fileName);
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public boolean isCached(String fileName) {
        return this.getItem(fileName).fileExists;
    }

    @Override
    public boolean containsItem(String fileName) {
        return this.items.containsKey(fileName);
    }

    @Override
    public String getFilePath(String fileName) {
        return this.getItem(fileName).filePath;
    }

    /**
     * @return the URI percent-encoded, so that it is one file name and two URIs never share it
     */
    @Override
    public String getLocalName(String fileName) {
        try {
            // URLEncoder leaves '*' as is and turns spaces into '+'; with the extra replace, 'a/b
            // c*.mp3' becomes 'a%2Fb+c%2A.mp3', with no path separator left.
            return URLEncoder.encode(fileName, "UTF-8").replace("*", "%2A");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return a path in the cache folder where no file exists yet
     */
    @Override
    public String getTempPath(String fileName) {
        File file;
        int n = 0;
        do {
            // n++ yields 0 first, so names are tried as 0-name, 1-name, 2-name and so on until one
            // is free.
            file = new File(this.getCacheDirPath(), (n++) + "-" + this.getLocalName(fileName));
        } while (file.exists());
        return file.getPath();
    }

    /**
     * @return the folder downloads go to, in the shared music folder
     */
    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "com.elnorel.music2018").getPath();
    }
}
