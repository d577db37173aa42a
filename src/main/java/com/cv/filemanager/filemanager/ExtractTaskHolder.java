/*
 * Holds one ArchiveExtractIntentService.ExtractOperation in a public, reassignable field that its
 * constructor sets.
 */
package com.cv.filemanager.filemanager;

import com.cv.filemanager.operation.ArchiveExtractIntentService;

public class ExtractTaskHolder {
    public ArchiveExtractIntentService.ExtractOperation task;
    public ExtractTaskHolder(ArchiveExtractIntentService.ExtractOperation task) {
        this.task = task;
    }
}
