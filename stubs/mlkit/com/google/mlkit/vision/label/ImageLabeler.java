// Stand-in for Google ML Kit's on-device image labeler. No package served here labels images
// offline, so it answers a successful, empty list of labels.
package com.google.mlkit.vision.label;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.Collections;
import java.util.List;

public final class ImageLabeler {
    ImageLabeler() {}

    public Task<List<ImageLabel>> process(InputImage image) {
        return Tasks.forResult(Collections.emptyList());
    }

    public void close() {}
}
