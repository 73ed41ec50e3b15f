/*
 * Options for one DownloadManager.download call, made through Builder: the URL and target path,
 * plus optional MD5 check, unzip, database insert, progress posting and replacement. Each optional
 * flag is set only together with the data it needs, so a true needMd5Check, needUnZip or
 * needInsertDatabase means its related value was supplied and passed validation.
 */
package com.renvozo.meiyin.network.download;

import android.text.TextUtils;

public class DownloadParams {
    public String downloadMd5;
    public String downloadPath;
    public String downloadUrl;
    public int materialId;
    public int materialType;
    public boolean needInsertDatabase;
    public boolean needMd5Check;
    /**
     * When true, every written chunk posts progress. Otherwise only the final states are posted.
     */
    public boolean needPostProgress;
    /**
     * When true, an existing file at downloadPath is deleted and downloaded again. Otherwise that
     * file counts as already downloaded.
     */
    public boolean needReplace;
    public boolean needUnZip;
    public String unZipPath;

    /**
     * create sets the two required values, and the other methods chain onto it.
     */
    public static final class Builder {
        private String downloadMd5;
        private String downloadPath;
        private String downloadUrl;
        private int materialId;
        private int materialType;
        private boolean needInsertDatabase;
        private boolean needMd5Check;
        private boolean needPostProgress;
        private boolean needReplace;
        private boolean needUnZip;
        private String unZipPath;

        private Builder() {
        }

        /**
         * Neither argument is checked here.
         */
        public static Builder create(String downloadUrl, String downloadPath) {
            Builder builder = new Builder();
            builder.downloadUrl = downloadUrl;
            builder.downloadPath = downloadPath;
            return builder;
        }

        public DownloadParams build() {
            return new DownloadParams(this);
        }

        /**
         * A null or empty MD5 leaves the check off and keeps any value set by an earlier call.
         */
        public Builder checkMd5(String downloadMd5) {
            if (!TextUtils.isEmpty(downloadMd5)) {
                this.downloadMd5 = downloadMd5;
                this.needMd5Check = true;
            }
            return this;
        }

        public Builder insertDatabase(int materialId, int materialType) {
            // Both must be positive. For example, (12, 0) is ignored and needInsertDatabase stays
            // false.
            if (materialId > 0 && materialType > 0) {
                this.materialId = materialId;
                this.materialType = materialType;
                this.needInsertDatabase = true;
            }
            return this;
        }

        public Builder postProgress() {
            this.needPostProgress = true;
            return this;
        }

        public Builder replaceIfExist() {
            this.needReplace = true;
            return this;
        }

        public Builder unZip(String unZipPath) {
            // A null or empty path leaves unzipping off.
            if (!TextUtils.isEmpty(unZipPath)) {
                this.unZipPath = unZipPath;
                this.needUnZip = true;
            }
            return this;
        }
    }

    /**
     * Copies every builder field as it is, with no further checks.
     */
    public DownloadParams(Builder builder) {
        this.downloadUrl = builder.downloadUrl;
        this.downloadMd5 = builder.downloadMd5;
        this.downloadPath = builder.downloadPath;
        this.unZipPath = builder.unZipPath;
        this.materialId = builder.materialId;
        this.materialType = builder.materialType;
        this.needMd5Check = builder.needMd5Check;
        this.needUnZip = builder.needUnZip;
        this.needInsertDatabase = builder.needInsertDatabase;
        this.needReplace = builder.needReplace;
        this.needPostProgress = builder.needPostProgress;
    }
}
