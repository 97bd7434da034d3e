/*
 * Checked error thrown when a download-link request carries no subtitle option.
 */
package com.bratavex.media.subtitlesapi;

import unnamed.SubtitleException;

class MissingOptionException extends SubtitleException {
}
