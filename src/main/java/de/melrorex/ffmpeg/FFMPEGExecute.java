package de.melrorex.ffmpeg;

import de.melrorex.podcast.progress.AbstractOpenDirectoryHandler;

/**
 * Follows a running ffmpeg process and reports its progress to the handler.
 */
interface FFMPEGExecute {

    void execute(FFMPEGCommand command, Process process, AbstractOpenDirectoryHandler handler) throws Exception;
}
