/*
 * Copies raw voice prompt resources into the app's files directory as .wav files and returns their
 * absolute paths. A file already on disk is reused unless replace is set. A copy that fails is
 * logged and left out.
 */
package max;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies voice prompts (raw resources) to files the native stack can play.
 */
public class VoiceFiles {
    private static final Logger LOG = new Logger(VoiceFiles.class);
    public final Context context;

    public VoiceFiles(Context context) {
        this.context = context;
    }

    /** The files' paths; a file is copied when missing, or always when replace is true. */
    public String[] getPaths(int[] rawIds, boolean replace) {
        List<String> paths = new ArrayList<>();
        for (int id : rawIds) {
            // Named from the resource's entry name, so a resource named ring gives ring.wav in
            // getFilesDir.
            File file = new File(context.getFilesDir(), context.getResources().getResourceEntryName(id) + ".wav");
            if (replace || !file.exists()) {
                // try-with-resources closes both streams, even when the copy fails partway.
                try (InputStream in = context.getResources().openRawResource(id);
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[8192];
                    // Copies in 8192-byte chunks until read returns -1 at the end of the stream.
                    for (int n; (n = in.read(buf)) != -1; ) {
                        out.write(buf, 0, n);
                    }
                } catch (IOException e) {
                    LOG.warn("Failed to copy voice file ", id, ": ", e);
                    // The failed id adds no path, so the result can be shorter than rawIds and
                    // positions may no longer line up.
                    continue;
                }
            }
            paths.add(file.getAbsolutePath());
        }
        // Paths come in the order of rawIds, less any that failed.
        return paths.toArray(new String[0]);
    }
}
