package org.milelia.videocall;

/**
 * Kept by ScreenRecordService as a field. Segments are joined by ScreenRecordService.mergeMovies,
 * so this class has no members.
 */
public class Merge_Files {
}
