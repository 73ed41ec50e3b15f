/*
 * LiveData of a download status that also records the latest progress at the moment a value is set
 * or posted. A posted value reaches observers later, but this progress is available at once.
 */
package com.renvozo.meiyin.network.download;

import android.arch.lifecycle.MutableLiveData;

public class DownloadLiveData extends MutableLiveData<DownloadStatus> {
    /**
     * -1 means no known progress. It is the initial value and the value after an error.
     */
    private int currentProgress = -1;

    public int getCurrentProgress() {
        return this.currentProgress;
    }

    public void postValue(DownloadStatus downloadState) {
        if (downloadState.getStatus() == DownloadStatus.DOWNLOAD_ERROR) {
            this.currentProgress = -1;
        } else {
            // Set before super.postValue, so getCurrentProgress can be ahead of what observers
            // have received.
            this.currentProgress = downloadState.getProgress();
        }
        super.postValue(downloadState);
    }

    public void setCurrentProgress(int currentProgress) {
        this.currentProgress = currentProgress;
    }

    public void setValue(DownloadStatus downloadState) {
        if (downloadState.getStatus() == DownloadStatus.DOWNLOAD_ERROR) {
            this.currentProgress = -1;
        } else {
            this.currentProgress = downloadState.getProgress();
        }
        super.setValue(downloadState);
    }
}
