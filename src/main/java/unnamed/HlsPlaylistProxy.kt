/*
 * Turns an HLS stream into one continuous servlet response. serveHls fetches a playlist through a
 * shared OkHttp client and parses it with ExoPlayer's HLS parser. For a multivariant playlist it
 * picks a variant by bitrate and runs a nested serveHls on that variant. For a media playlist,
 * processPlaylist copies each segment body not yet sent (decrypted when an IV is present) straight
 * into the output stream. It records URL to sequence in the caller's map, so that each refetch of
 * a live list skips what was already written. inspectPlaylist and fetchPlaylist only read
 * playlists to judge liveness and never write a response.
 */
package unnamed

import android.net.Uri
import android.util.Log
import com.google.android.exoplayer2.source.hls.playlist.HlsMultivariantPlaylist
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser
import com.bratavex.android.utils.DebugFlags
import com.bratavex.android.utils.FileUtils
import com.bratavex.android.utils.NetUtils
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.Proxy
import java.net.URL
import java.util.Collections
import java.util.concurrent.TimeUnit
import javax.servlet.http.HttpServletResponse
import okhttp3.Call
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

object HlsPlaylistProxy {
    /**
     * Read once when the object is initialised; it gates only the verbose per-segment logging.
     */
    private val debug = DebugFlags.isDebugEnabled()
    private val TAG = HlsPlaylistProxy::class.java.simpleName

    /**
     * Built on first use and shared by every request here. It keeps up to 10 idle connections for
     * 60 s (1000 × 60 ms), uses 120-second timeouts, goes direct with no proxy, speaks HTTP/1.1
     * only and uses NetUtils.cache as its response cache.
     */
    private val client: OkHttpClient by lazy {
        val builder = OkHttpClient.Builder()
                .connectionPool(ConnectionPool(10, 1000L * 60, TimeUnit.MILLISECONDS))
                .readTimeout(120, TimeUnit.SECONDS)
                .connectTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
        // NO_PROXY makes OkHttp connect directly, bypassing the system proxy selector.
        val vlcProxy = Proxy.NO_PROXY
        builder.proxy(vlcProxy)
        // A list holding only HTTP_1_1 turns HTTP/2 off for this client.
        val protocols = ArrayList<Protocol>()
        protocols.add(Protocol.HTTP_1_1)
        builder.protocols(protocols)
        builder.cache(NetUtils.cache)
        builder.build()
    }

    /**
     * The map entry outlives this round and is what later rounds consult to skip the URL. The
     * round list only feeds the pruning of lists that have no media sequence.
     */
    private fun markPlayed(alreadyPlayedSegments: MutableMap<String, Long>, realSegmentUrl: String, sequence: Long,
                           sequencesThisRound: MutableCollection<String>) {
        alreadyPlayedSegments[realSegmentUrl] = sequence
        sequencesThisRound.add(realSegmentUrl)
    }

    /**
     * A media playlist counts as live when it is of EVENT type or has no end tag; a multivariant
     * playlist is never reported live here.
     */
    private fun isLivePlaylist(playlist: HlsPlaylist): Boolean {
        return if (playlist !is HlsMediaPlaylist) {
            false
        } else playlist.playlistType == HlsMediaPlaylist.PLAYLIST_TYPE_EVENT || !playlist.hasEndTag
    }

    /**
     * Costs a network request; IOException from the fetch or the parse propagates.
     */
    private fun isLiveUrl(url: String, headers: Map<String, String>?): Boolean {
        val playlist = fetchPlaylist(url, headers)
        return isLivePlaylist(playlist)
    }

    /**
     * Returns the number of bytes copied to the response, or -1 when the server answers outside
     * 2xx, in which case nothing is written. A segment's byte range becomes a Range header; a
     * negative length requests the whole resource.
     */
    private fun writeSegment(res: HttpServletResponse, playlistUrl: String, segment: HlsMediaPlaylist.Segment, headers: Map<String, String>?): Long {
        val length = segment.byteRangeLength
        val offset = segment.byteRangeOffset
        val relativeSegmentUrl = segment.url
        val segmentUrl = resolveUrl(playlistUrl, relativeSegmentUrl)

        var written = 0L
        val response = createCall(segmentUrl, length, offset, headers).execute()
        try {
            val responseCode = response.code
            if (responseCode < 200 || responseCode >= 300) {
                Log.w(TAG, "Got bad code, ignoring segment")
                written = -1
            } else {
                if (debug) {
                    Log.w(TAG, "Got response " + " " + responseCode + " length " + response.header("Content-Length") + " for " + segmentUrl)
                }

                // Thrown inside the try, so the finally block still closes the response before the
                // exception leaves.
                val body = response.body ?: throw IOException("Body null for segment")

                var inputStream: InputStream? = null
                // A non-empty IV marks the segment as encrypted. The key is fetched again for
                // every such segment. When the key body is missing or empty, the raw bytes are
                // passed through.
                if (!segment.encryptionIV.isNullOrEmpty()) {
                    Log.i(TAG, "Decrypting")

                    val encryptionKeyUrl = segment.fullSegmentEncryptionKeyUri
                    val fullUrl = resolveUrl(playlistUrl, encryptionKeyUrl)
                    val encKeyResponse = createCall(fullUrl, -1, -1, headers).execute()
                    val encKey = encKeyResponse.body?.bytes()
                    if (encKey == null || encKey.isEmpty()) {
                        Log.w(TAG, "Empty enc key " + encKeyResponse.code)
                        inputStream = body.byteStream()
                    } else {
                        inputStream = DecryptingInputStream(body.byteStream(), encKey, segment.encryptionIV)
                    }
                } else {
                    inputStream = body.byteStream()
                }

                // Copies in 4 KB chunks until read returns -1. Bytes go straight to the servlet
                // output, so a failure mid-segment leaves a partial segment already written.
                val buffer = ByteArray(4096)

                val outputStream = res.outputStream
                if (inputStream == null) throw IOException("Stream is null")
                while (true) {
                    val read = inputStream!!.read(buffer, 0, buffer.size)
                    if (read < 0) break
                    outputStream.write(buffer, 0, read)
                    written += read.toLong()
                }
            }
        } finally {
            // Runs on every path, including the bad-status and exception paths, so the segment
            // connection is always released.
            response?.close()
            Log.i(TAG, "Wrote " + written)
        }
        return written
    }

    private fun resolveUrl(playlistUrl: String, urlToResolve: String?): String {
        if (urlToResolve == null) {
            return playlistUrl
        }
        var url = urlToResolve
        if (!url.startsWith("http")) {
            var baseUrl: String? = null
            var path: String? = null
            try {
                val playlistUrl1 = URL(playlistUrl)
                baseUrl = playlistUrl1.protocol + "://" + playlistUrl1.host +  ":" + (if (playlistUrl1.port < 0) playlistUrl1.defaultPort else playlistUrl1.port)
                path = playlistUrl1.path
                // A path already ending in "/" is taken as the directory itself. Otherwise the
                // file name is dropped and a trailing slash is ensured.
                if (!path.isNullOrEmpty() && !path.endsWith("/")) {
                    path = File(path).parent.let { if (it.endsWith("/")) it else "$it/" }
                }
            }catch (e: Throwable) {
                Log.w(TAG, "Unable to parse " + url, e)
                path = null
            }

            if (url.startsWith("/")) {
                url = baseUrl + url
            } else {
                url = "" + baseUrl + path + url
            }
        }
        return url
    }

    /**
     * Uri.parse(playlistUrl) becomes the playlist's base URI, which later feeds resolveVariantUrl
     * and writeSegment. NumberFormatException and NullPointerException from the parser are
     * rewrapped as IOException, so callers handle a single type. Other exceptions propagate as
     * thrown.
     */
    @Throws(IOException::class)
    @JvmStatic
    fun parsePlaylist(playlistUrl: String, inputStream: InputStream): HlsPlaylist {
        val hlsPlaylistParser = HlsPlaylistParser()
        try {
            return hlsPlaylistParser.parse(Uri.parse(playlistUrl), inputStream)
        } catch (e: NumberFormatException) {
            Log.w(TAG, e)
            throw IOException("Unable to parse list $playlistUrl", e)
        } catch (e: NullPointerException) {
            Log.w(TAG, e)
            AppUtils.logException(e)
            throw IOException("Unable to parse list $playlistUrl", e)
        }

    }

    /**
     * The parser consumes the body stream directly; a missing body becomes an IOException.
     */
    @Throws(IOException::class)
    private fun parseResponse(playlistUrl: String, response: Response): HlsPlaylist {
        val body = response.body
        val inputStream = body?.byteStream() ?: throw IOException("Body is null")
        return parsePlaylist(playlistUrl, inputStream)
    }

    private fun httpClient(): OkHttpClient {
        return client
    }

    /**
     * Builds a GET request but does not execute it. Headers with null values are skipped. Example:
     * offset 1000 and length 500 give "bytes=1000-1499".
     */
    @Throws(IOException::class)
    private fun createCall(segmentUrl: String, length: Long, offset: Long, headers: Map<String, String>?): Call {
        val builder = Request.Builder()
                .url(segmentUrl)
        if (headers != null && !headers.isEmpty()) {
            for (header in headers.keys) {
                val headerVal = headers[header]
                if (headerVal != null) {
                    builder.addHeader(header, headerVal)
                }
            }
        }
        if (length >= 0) {
            // The end of an HTTP byte range is inclusive
            builder.addHeader("Range", "bytes=$offset-${offset + length - 1}")
        }
        val request = builder.build()
        val newCall = httpClient().newCall(request)
        return newCall
    }

    /**
     * The rendition URI's string form is resolved against the given playlist URL.
     */
    private fun resolveRenditionUrl(playlistUrl: String, rendition: HlsMultivariantPlaylist.Rendition): String {
        val renditionUrl = "${rendition.url}"
        val relativeSegmentUrl = renditionUrl
        return resolveUrl(playlistUrl, relativeSegmentUrl)
    }
    private fun resolveVariantUrl(playlistUrl: String, variant: HlsMultivariantPlaylist.Variant): String {
        val renditionUrl = variant.url.toString()
        val relativeSegmentUrl = renditionUrl
        return resolveUrl(playlistUrl, relativeSegmentUrl)
    }

    /**
     * With a null estimate this always yields the highest-bitrate variant.
     */
    private fun pickVariant(playlist: HlsMultivariantPlaylist, bitrate: BandwidthEstimate?): HlsMultivariantPlaylist.Variant {
        return selectVariant(playlist.variants, bitrate)
    }

    /**
     * live describes the chosen variant or the media list itself. audioLive is set from
     * isTransportStream on the chosen audio rendition. url holds the final URL after redirects, or
     * null when it equals the requested one.
     */
    class PlaylistInfo(@JvmField var live: Boolean, @JvmField var audioLive: Boolean, @JvmField val url: String?)

    /**
     * Fetches the playlist once, plus one more request per variant or audio check.
     * response.request.url reflects the redirects OkHttp followed. IllegalArgumentException is
     * logged and yields (false, false, resolvedUrl so far), while IOExceptions propagate to the
     * caller.
     */
    @Throws(IOException::class)
    fun inspectPlaylist(playlistUrl: String, headers: Map<String, String>?): PlaylistInfo {
        var resolvedUrl: String? = null
        try {
            var response = createCall(playlistUrl, -1, -1, headers).execute()
            resolvedUrl = response.request.url.toString()
            if (resolvedUrl.isNullOrEmpty() || playlistUrl == resolvedUrl) resolvedUrl = null
            val playlist = parseResponse(playlistUrl, response)
            var live= false
            var audioLive = false
            if (playlist is HlsMultivariantPlaylist) {
                val variant = pickVariant(playlist, null)
                // baseUri is the originally requested URL given to parsePlaylist, not the
                // redirected one, so relative variant URLs resolve against the original.
                val variantPlaylistUrl = resolveVariantUrl(playlist!!.baseUri, variant)
                live = isLiveUrl(variantPlaylistUrl, headers)

                if (playlist!!.audios != null && !playlist!!.audios.isEmpty()) {
                    // A null estimate means the highest-bitrate audio rendition is checked.
                    val rendition = pickRendition(playlist!!.audios, null)
                    val audioPlaylistUrl = resolveRenditionUrl(playlist!!.baseUri, rendition)
                    audioLive = isTransportStream(audioPlaylistUrl, headers)

                }
            }else {
                live = isLivePlaylist(playlist)
            }
            return PlaylistInfo(live, audioLive, resolvedUrl)
        }catch (e: IllegalArgumentException) {
            AppUtils.logException(e)
            Log.w(TAG, e)
        }
        return PlaylistInfo(false, false, resolvedUrl)
    }

    /**
     * True only when the fetched list is a media playlist whose first segment URL has extension
     * "ts", compared case-insensitively. An empty list, a multivariant list or a missing extension
     * give false.
     */
    private fun isTransportStream(playlistUrl: String, headers: Map<String, String>?): Boolean {
        val playlist = fetchPlaylist(playlistUrl, headers)
        if (playlist !is HlsMediaPlaylist) return false
        val segments = playlist.segments
        if (segments.isEmpty()) return false
        val fileExt = FileUtils.getFileExtension(segments[0].url) ?: return false
        return fileExt.lowercase() == "ts"
    }

    /**
     * The list is sorted by descending bitrate, and the highest one is kept unless the estimate is
     * below it. In that case the first entry strictly below the estimate is the highest that fits.
     * Example: 3000k, 1500k and 800k with an estimate of 2000k give 1500k. The initial estimate of
     * -1 never finds anything lower, so the highest is kept. An empty list throws
     * IndexOutOfBoundsException at sorted[0].
     */
    private fun pickRendition(renditions: List<HlsMultivariantPlaylist.Rendition>, bitrate: BandwidthEstimate?): HlsMultivariantPlaylist.Rendition {
        val sorted = sortRenditions(renditions)
        var result = sorted[0]
        if (bitrate != null && result.format != null) {
            if (bitrate.bitrate < result.format.bitrate) {
                for (r in sorted) {
                    if (r.format != null && r.format.bitrate < bitrate.bitrate) {
                        Log.i(TAG, "Switching to variant " + r.format + " from " + result.format + " because of bitrate " + bitrate.bitrate)
                        return r
                    }
                }
            }
        }
        return result
    }

    /**
     * Same rule as pickRendition, applied to variants: highest bitrate, or the highest one
     * strictly below a lower estimate.
     */
    private fun selectVariant(it: List<HlsMultivariantPlaylist.Variant>, bitrate: BandwidthEstimate?): HlsMultivariantPlaylist.Variant {
        val sorted = sortVariants(it)
        var result = sorted[0]
        if (bitrate != null && result.format != null) {
            if (bitrate.bitrate < result.format.bitrate) {
                for (r in sorted) {
                    if (r.format != null && r.format.bitrate < bitrate.bitrate) {
                        Log.i(TAG, "Switching to variant " + r.format + " from " + result.format + " because of bitrate " + bitrate.bitrate)
                        return r
                    }
                }
            }
        }
        return result
    }

    /**
     * Returns true when serveHls should refetch the list, which happens only for a media list
     * without an end tag. It returns false when the list ended or was not a media list. It also
     * returns false after delegating to a variant, because the nested serveHls has already run its
     * own loop to completion.
     */
    private fun processPlaylist(res: HttpServletResponse, playlistUrl: String, headers: Map<String, String>?,
                                inputStream: InputStream, alreadyPlayedSegments: MutableMap<String, Long>, bitrateEstimate: BandwidthEstimate, skipOldSegments: Boolean): Boolean {
        Log.i(TAG, "Parsing list $playlistUrl")
        try {
            val playlist = parsePlaylist(playlistUrl, inputStream)
            if (playlist is HlsMultivariantPlaylist) {
                Log.i(TAG, "Master list")
                val variant = pickVariant(playlist, bitrateEstimate)
                // Shares the same played map and estimate, so the nested loop updates the caller's
                // state.
                serveVariant(res, headers, playlist.baseUri, variant, alreadyPlayedSegments, bitrateEstimate, skipOldSegments)
                return false
            } else if (playlist is HlsMediaPlaylist) {
                Log.i(TAG, "Media list")
                val segments = playlist.segments

                val time = System.currentTimeMillis()
                var totalTime = 0L
                var totalBytes = 0L
                val sequencesThisRound = ArrayList<String>()

                // Segment sequence numbers count up from the playlist's media sequence
                val mediaSequence = playlist.mediaSequence
                // sequence advances only when the list has a non-negative media sequence, so it
                // can be matched against recorded entries.
                var sequence = mediaSequence

                // -1 means nothing is skipped. Durations are summed from the end until they exceed
                // four target durations. Example: 10 segments of 6 s with a 6 s target give a
                // limit of 24 s; the sums 6, 12, 18, 24 and 30 cross it at i=5, so skipCount is 5
                // and the first six segments are skipped. Lists of four or fewer segments are
                // never trimmed.
                var skipCount = -1
                if (skipOldSegments) {
                    // Keep only about four target durations from the end of the list
                    val mediaDurationUs = playlist.targetDurationUs
                    if (segments.size > 4) {
                        val skipUs = mediaDurationUs * 4
                        var skippedUs = 0L
                        for (i in segments.indices.reversed()) {
                            skippedUs += segments[i].durationUs
                            if (skippedUs > skipUs) {
                                skipCount = i
                                break
                            }
                        }
                        Log.i(TAG, "Skipping " + skipCount + " out of " + segments.size + " with duration " + skippedUs)
                    }
                }

                var downloadedAtLeastOneSegment = false
                var index = 0
                var downloadIndex = 0
                if (debug) {
                    Log.i(TAG, "Already played " + alreadyPlayedSegments)
                }
                var totalDuration = 0L
                for (segment in segments) {
                    val relativeSegmentUrl = segment.url

                    // A proxy entry found for the segment URL supplies the key used in the played
                    // map. Without one, only absolute URLs are usable, and a relative one stops
                    // the whole segment loop.
                    val realUrl = StreamProxyHelper.findProxyEntry(relativeSegmentUrl)?.url
                    val segmentUrl = if (realUrl != null) realUrl else {
                        if (!relativeSegmentUrl.startsWith("http")) {
                            AppUtils.logException(Exception("realurl null for " + relativeSegmentUrl))
                            Log.w(TAG, "No url for " + relativeSegmentUrl)
                            break
                        }
                        relativeSegmentUrl
                    }
                    // index is incremented before the test, so index 1 through skipCount+1 covers
                    // segments 0 through skipCount. These are marked played so that later rounds
                    // do not send them either.
                    if (skipCount >= 0) {
                        index++
                        if (index <= skipCount + 1) {
                            if (debug) {
                                Log.i(TAG, "Adding live ignored segment with seq $sequence  on  $segmentUrl")
                            }
                            markPlayed(alreadyPlayedSegments, segmentUrl, sequence, sequencesThisRound)
                            if (mediaSequence >= 0) {
                                sequence++
                            }
                            continue
                        }
                    }
                    // A segment is skipped only when its recorded sequence equals the current one;
                    // the same URL at a different sequence is sent again.
                    val lastPlayedSequence = alreadyPlayedSegments[segmentUrl]

                    if (alreadyPlayedSegments.containsKey(segmentUrl) && lastPlayedSequence != null && lastPlayedSequence == sequence) {
                        if (debug) {
                            Log.i(TAG, "Ignoring segment $segmentUrl")
                        }
                        if (mediaSequence >= 0) {
                            sequence++
                        }
                        continue
                    }
                    // Counts only segments actually attempted this round; the total later sizes
                    // the back-off sleep.
                    totalDuration += segment.durationUs
                    if (debug) {
                        Log.i(TAG, "Downloading segment " + downloadIndex + " with seq + " + sequence + "  on  " + segmentUrl)
                        downloadIndex++
                    }
                    // Only a positive byte count marks the segment played. A bad status (-1) or an
                    // empty body (0) leaves it unmarked, so the next round retries it. An
                    // exception thrown here escapes processPlaylist and serveHls.
                    val b = writeSegment(res, playlist.baseUri, segment, headers)
                    if (b > 0) {
                        if (debug) {
                            Log.i(TAG, "Adding to played  with seq " + sequence + "  on  " + segmentUrl)
                        }
                        markPlayed(alreadyPlayedSegments, segmentUrl, sequence, sequencesThisRound)
                        downloadedAtLeastOneSegment = true
                    }
                    // Keeps the -1 bad-status result out of the byte total used for the bitrate.
                    if (totalBytes >= 0 && b >= 0) {
                        totalBytes += b
                    }
                    if (mediaSequence >= 0) {
                        sequence++
                    }
                }

                // Iterates over a copy of the keys so that entries can be removed mid-loop. The
                // prune keeps the map limited to the current window of the list.
                for (prevMediaSegmentUrl in ArrayList(alreadyPlayedSegments.keys)) {
                    val prevMediaSegmentSequence = alreadyPlayedSegments[prevMediaSegmentUrl]
                    if (mediaSequence >= 0) { // If there was a sequence - already played segment sequence should be larger or equal than the first one in the list
                        if (prevMediaSegmentSequence == null) {
                            if (debug) {
                                Log.i(TAG, "Removing null seq from played $prevMediaSegmentUrl")
                            }
                            alreadyPlayedSegments.remove(prevMediaSegmentUrl)
                        } else if (prevMediaSegmentSequence < mediaSequence) {
                            if (debug) {
                                Log.i(TAG, "Removing $prevMediaSegmentSequence from played $prevMediaSegmentUrl")
                            }
                            alreadyPlayedSegments.remove(prevMediaSegmentUrl)
                        }
                    } else { // If there was no sequence - already played segment should be present in the current round
                        if (!sequencesThisRound.contains(prevMediaSegmentUrl)) {
                            if (debug) {
                                Log.i(TAG, "Removing without sequence $prevMediaSegmentSequence from played $prevMediaSegmentUrl")
                            }
                            alreadyPlayedSegments.remove(prevMediaSegmentUrl)
                        }
                    }
                }
                // Bits per second. Example: 1,000,000 bytes in 2000 ms gives 8 × 1,000,000 / 2 =
                // 4,000,000. The estimate is -1 when no time elapsed, and it replaces the previous
                // round's value.
                val difference = System.currentTimeMillis() - time
                totalTime += difference
                var bitrate = -1.0
                if (totalTime > 0) {
                    bitrate = 8 * totalBytes / (totalTime.toDouble() / 1000)
                }
                Log.i(TAG, "Done downloading media list $totalBytes bytes in $difference milliseconds with bitrate $bitrate")
                bitrateEstimate.bitrate = bitrate

                // Triggers only when segments were attempted but none succeeded. When everything
                // was already played, totalDuration is 0 and the refetch follows at once. The
                // sleep is a quarter of the attempted duration, capped at 5 s. Example: 12,000,000
                // µs gives 3000 ms. The buffer is flushed first so the client gets what was
                // written, and an interrupt is logged and swallowed.
                if (!downloadedAtLeastOneSegment && totalDuration > 0) {
                    val sleep = Math.min(totalDuration / 4000, 5000L)
                    Log.i(TAG, "Segments time " + totalDuration)
                    try {
                        res.flushBuffer()
                        Log.i(TAG, "before sleep " + sleep)
                        Thread.sleep(sleep)
                        Log.i(TAG, "after sleep " + sleep)
                    } catch (ignored: InterruptedException) {
                        Log.w(TAG, ignored)
                    }

                }
                // An end tag stops the polling loop in serveHls.
                if (playlist.hasEndTag) {
                    Log.i(TAG, "List ended it all")
                    return false
                }
                return true
            } else {
                Log.w(TAG, "Not a media playlist $playlistUrl")
                return false
            }
        } finally {
            Log.i(TAG, "Done with list")
        }
    }

    /**
     * Refetches the playlist until processPlaylist returns false, throwing IOException on any
     * non-2xx status. A null estimate is replaced with a fresh one for this call. The caller owns
     * alreadyPlayedSegments, which is mutated across rounds and across nested variant calls.
     */
    @Throws(IOException::class)
    @JvmStatic
    fun serveHls(res: HttpServletResponse, playlistUrl: String, alreadyPlayedSegments: MutableMap<String, Long>, bitrateEstimateP: BandwidthEstimate?, skipOldSegments: Boolean, headers: Map<String, String>?) {
        var repeat = true
        var response: Response? = null
        try {
            val bitrateEstimate: BandwidthEstimate = bitrateEstimateP ?: BandwidthEstimate()
            while (true) {
                response = createCall(playlistUrl, -1, -1, headers).execute()
                val responseCode = response.code
                if (responseCode < 200 || responseCode >= 300) {
                    throw IOException("Bad http code $responseCode")
                }
                val body = response!!.body
                val inputStream = body?.byteStream() ?: throw IOException("Body is null while parsing")
                repeat = processPlaylist(res, playlistUrl, headers, inputStream, alreadyPlayedSegments, bitrateEstimate, skipOldSegments)
                if (!repeat) {
                    break
                }
                // Releases the previous round's body before the next fetch overwrites response;
                // the last response is closed in finally.
                response!!.body?.close()
            }
        } finally {
            response?.close()
        }
        Log.w(TAG, "Done with parsing $playlistUrl")
    }

    /**
     * Sorts a copy, leaving the playlist's list untouched. Collections.sort is stable, so entries
     * with equal bitrates keep their playlist order.
     */
    private fun sortRenditions(renditions: List<HlsMultivariantPlaylist.Rendition>): List<HlsMultivariantPlaylist.Rendition> {
        val result = ArrayList(renditions)
        Collections.sort(result) { rendition1, rendition2 -> compareRenditions(rendition1, rendition2) }
        return result
    }

    /**
     * Orders by descending bitrate, with entries that have a format placed before those without;
     * two entries without a format compare equal.
     */
    private fun compareRenditions(rendition1: HlsMultivariantPlaylist.Rendition, rendition2: HlsMultivariantPlaylist.Rendition): Int {
        // Descending
        val format1 = rendition1.format
        if (format1 != null) {
            val format2 = rendition2.format
            if (format2 != null) {
                val b1 = format1.bitrate

                val b2 = format2.bitrate

                return if (b1 >= b2) {
                    if (b1 == b2) 0 else -1
                } else
                    1
            }
        }
        if (format1 != null && rendition2.format == null)
            return -1
        else if (format1 == null && rendition2.format != null)
            return 1
        else
            return 0
    }

    private fun sortVariants(variants: List<HlsMultivariantPlaylist.Variant>): List<HlsMultivariantPlaylist.Variant> {
        val result = ArrayList(variants)
        Collections.sort(result) { variant1, variant2 -> compareVariants(variant1, variant2) }
        return result
    }

    /**
     * Same ordering as compareRenditions: descending bitrate, with entries that have a format
     * placed first.
     */
    private fun compareVariants(variant1: HlsMultivariantPlaylist.Variant, variant2: HlsMultivariantPlaylist.Variant): Int {
        // Descending
        val format1 = variant1.format
        if (format1 != null) {
            val format2 = variant2.format
            if (format2 != null) {
                val b1 = format1.bitrate

                val b2 = format2.bitrate

                return if (b1 >= b2) {
                    if (b1 == b2) 0 else -1
                } else
                    1
            }
        }
        if (format1 != null && variant2.format == null)
            return -1
        else if (format1 == null && variant2.format != null)
            return 1
        else
            return 0
    }

    /**
     * Mutable holder shared across rounds and nested calls. It holds bits per second from the last
     * media round, and -1 means no measurement yet.
     */
    class BandwidthEstimate {
        var bitrate = -1.0
    }

    /**
     * Resolves the variant URL against the multivariant list's base and runs a full nested
     * serveHls on it. A null base fails the non-null assertion.
     */
    @Throws(IOException::class)
    private fun serveVariant(responseOut: HttpServletResponse, headers: Map<String, String>?, baseUrlP: String?, variant: HlsMultivariantPlaylist.Variant,
                             alreadyPlayedSegments: MutableMap<String, Long>, bitrateEstimate: BandwidthEstimate, skipOldSegments: Boolean) {
        serveHls(responseOut, resolveVariantUrl(baseUrlP!!, variant), alreadyPlayedSegments, bitrateEstimate, skipOldSegments, headers)
    }

    /**
     * Makes one request and parses the result; used by isLiveUrl and isTransportStream. A null
     * body or a parse failure surfaces as IOException.
     */
    @Throws(IOException::class)
    fun fetchPlaylist(playlistUrl: String, headers: Map<String, String>?): HlsPlaylist {
        val response = createCall(playlistUrl, -1, -1, headers).execute()
        return parseResponse(playlistUrl, response)
    }
}
