package com.renvozo.library.analytics.sdk.file;

import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * A file of the SDK in a given directory.
 */
public class LogFile {
    private final File file;

    public LogFile(File dir, String name) {
        this.file = new File(dir, name);
    }

    public File getFile() {
        return file;
    }

    /**
     * A writer appending to the file (its directory is created when missing); null when the file
     * cannot be opened. The caller closes it.
     */
    @Nullable
    public PrintWriter getWriter() {
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                return null;
            }
            return new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }
}
