/*
 * Checked error thrown when a download request carries no download info.
 */
package com.bratavex.media.subtitlesapi;

import unnamed.SubtitleException;

class MissingDownloadException extends SubtitleException {
}
