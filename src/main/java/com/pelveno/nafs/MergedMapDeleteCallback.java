/*
 * Carries the service and the merged map file's path for a FileDeleteTask; onDeleted takes no
 * action on the result.
 */
package com.pelveno.nafs;

final class MergedMapDeleteCallback implements FileDeleteTask.DeleteCallback {
    final AudioCacheService service;
    final String path;

    MergedMapDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onDeleted(boolean deleted) {
    }
}
