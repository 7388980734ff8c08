/*
 * Lets a download report its progress and ask whether it should keep going.
 */
package com.velbevik.model;

import com.velbevik.dao.entity.GuideItem;

/**
 * Receives the progress of a guide download and tells whether it is still wanted.
 */
public interface ProgressCallback {
    void update(double[] progress, String message, GuideItem guide);

    boolean isRunning();
}
