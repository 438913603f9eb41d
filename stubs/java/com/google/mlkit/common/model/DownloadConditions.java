// Stand-in for ML Kit's model download conditions; the stand-in's model needs no download.
package com.google.mlkit.common.model;

public final class DownloadConditions {
    private DownloadConditions() {}

    public static final class Builder {
        public DownloadConditions build() {
            return new DownloadConditions();
        }
    }
}
