package de.solnolia.tornado64;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

/**
 * Identifies a ROM for the cover card and finds its box art: first in the offline cache, a file
 * per CRC32 in the app's own storage, then on the box-art server, whose base URL is the
 * SharedPreferences value {@link #PREF_BOX_ART_URL}.
 */
public final class CoverArtManager {
    public static final String PREFS = "tornado64";
    public static final String PREF_BOX_ART_URL = "boxArtBaseUrl";
    private static final String DEFAULT_BOX_ART_URL =
            "https://thumbnails.libretro.com/Nintendo%20-%20Nintendo%2064/Named_Boxarts/";

    public static final class Metadata {
        public final String crc32;
        public final String displayTitle;
        public final String region;
        public final int romKiB;
        public final String cic;

        Metadata(String crc32, String displayTitle, String region, int romKiB, String cic) {
            this.crc32 = crc32;
            this.displayTitle = displayTitle;
            this.region = region;
            this.romKiB = romKiB;
            this.cic = cic;
        }
    }

    /** Called on the cover thread; the caller posts to the UI itself. */
    public interface Callback {
        void onLoaded(Bitmap bitmap, boolean fromCache);
        void onNotFound();
    }

    private final Context context;
    /** One background thread, so lookups for the same ROM never race on its cache file. */
    private final ExecutorService executor =
            Executors.newSingleThreadExecutor(r -> new Thread(r, "Tornado64-cover"));

    public CoverArtManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The title is the picked file's name without its extension, e.g. "Zelda (E).z64" gives
     * "Zelda (E)"; a blank name falls back to the ROM's internal name.
     */
    public Metadata identify(byte[] data, N64Rom rom, String displayName) {
        CRC32 crc = new CRC32();
        crc.update(data);
        String title = displayName == null ? "" : displayName.trim();
        int dot = title.lastIndexOf('.');
        if (dot > 0) title = title.substring(0, dot);
        if (title.isEmpty()) title = rom.internalName();
        return new Metadata(String.format(Locale.ROOT, "%08X", crc.getValue()), title,
                rom.regionText(), data.length / 1024, rom.cicText());
    }

    public void loadCover(Metadata meta, Callback callback) {
        executor.execute(() -> {
            File cached = new File(new File(context.getFilesDir(), "covers"), meta.crc32 + ".png");
            Bitmap bitmap = cached.isFile() ? BitmapFactory.decodeFile(cached.getPath()) : null;
            if (bitmap != null) {
                callback.onLoaded(bitmap, true);
                return;
            }
            try {
                byte[] image = download(meta.displayTitle);
                bitmap = image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length);
                if (bitmap == null) {
                    callback.onNotFound();
                    return;
                }
                cached.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(cached)) {
                    out.write(image);
                }
                callback.onLoaded(bitmap, false);
            } catch (IOException e) {
                callback.onNotFound();
            }
        });
    }

    /** Returns null when the server has no image of that name. */
    private byte[] download(String title) throws IOException {
        String base = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(PREF_BOX_ART_URL, DEFAULT_BOX_ART_URL);
        String name = URLEncoder.encode(title, StandardCharsets.UTF_8.name()).replace("+", "%20");
        HttpURLConnection connection = (HttpURLConnection) new URL(base + name + ".png").openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16 * 1024];
                int read;
                while ((read = in.read(buf)) != -1) out.write(buf, 0, read);
                return out.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    public void shutdown() {
        executor.shutdownNow();
    }
}
