/*
 * Contract that each subtitle source implements. search returns options, resolveDownload turns a
 * chosen option into download info, and download writes that info to a file and returns the file.
 */
package com.bratavex.media.subtitlesapi;

import java.io.File;
import java.util.List;

import unnamed.SearchContext;
import unnamed.SearchQuery;
import unnamed.SubtitleContext;
import unnamed.SubtitleException;
import unnamed.SubtitleFileException;
import unnamed.SubtitlesDownloadInfo;

public interface SubtitleProvider {

     List<SubtitleOption> search(SubtitleContext context, SearchContext session, SearchQuery query) throws SubtitleException;

     SubtitlesDownloadInfo resolveDownload(SearchContext session, SubtitleOption option) throws SubtitleException;

     File download(SearchContext session, SubtitlesDownloadInfo download, File destinationFile) throws SubtitleFileException;
}
