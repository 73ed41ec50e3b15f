/*
 * Carries the path of a zip archive and the output path to extract it to, both fixed once the
 * event is constructed.
 */
package com.renvozo.meiyin.app.design.activity.event;

public class UnzipFileEvent {
    public final String zipFilePath;
    public final String outputPath;

    public UnzipFileEvent(String zipFilePath, String outputPath) {
        this.zipFilePath = zipFilePath;
        this.outputPath = outputPath;
    }
}
