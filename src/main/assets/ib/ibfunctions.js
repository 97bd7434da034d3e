// Page script of the in-app browser. It reports the page's videos to the app through console
// messages: JSON objects with "ibMessage":true and a "type" the app reads (VideoWebChromeClient).
(function () {
    if (window.ibFunctionsLoaded) { return; }
    window.ibFunctionsLoaded = true;

    function send(type, data) {
        data.ibMessage = true;
        data.type = type;
        data.from = window.location.href;
        try { console.log(JSON.stringify(data)); } catch (e) { }
    }

    function tracksOf(video) {
        var tracks = [];
        var list = video.querySelectorAll('track');
        for (var i = 0; i < list.length; i++) {
            tracks.push({ url: list[i].src, lang: list[i].srclang, language: list[i].srclang || list[i].label });
        }
        return tracks;
    }

    function sourcesOf(video) {
        var sources = [];
        if (video.currentSrc || video.src) {
            sources.push({ source: video.currentSrc || video.src, mimeType: null });
        }
        var list = video.querySelectorAll('source');
        for (var i = 0; i < list.length; i++) {
            if (!list[i].src) { continue; }
            var source = { source: list[i].src, mimeType: list[i].type || null };
            if (list[i].getAttribute('label')) { source.label = list[i].getAttribute('label'); }
            sources.push(source);
        }
        return sources;
    }

    function number(value) { return isFinite(value) ? Math.floor(value) : null; }

    function onPlay(event) {
        var video = event.target;
        var source = video.currentSrc || video.src;
        if (!source) { return; }
        send('videoPlaying', { video: source, poster: video.poster || null, title: document.title,
            textTracks: tracksOf(video), currentTime: number(video.currentTime), duration: number(video.duration) });
    }

    function watch(video) {
        if (video.ibWatched) { return; }
        video.ibWatched = true;
        video.addEventListener('play', onPlay, true);
    }

    window.ibFindAllVideos = function () {
        var videos = document.querySelectorAll('video, audio');
        var list = [];
        for (var i = 0; i < videos.length; i++) {
            watch(videos[i]);
            var sources = sourcesOf(videos[i]);
            if (sources.length > 0) {
                list.push({ sources: sources, poster: videos[i].poster || null, textTracks: tracksOf(videos[i]) });
            }
        }
        if (list.length > 0) { send('videoList', { title: document.title, videoList: list }); }
        var image = document.querySelector('meta[property="og:image"]');
        send('pageInfo', { title: document.title, poster: image ? image.content : 'null' });
    };

    window.ibPauseAllVideos = function () {
        var videos = document.querySelectorAll('video, audio');
        for (var i = 0; i < videos.length; i++) { try { videos[i].pause(); } catch (e) { } }
    };

    // Ends an advertisement video that plays before the content.
    window.ibSkipAds = function () {
        var videos = document.querySelectorAll('video');
        for (var i = 0; i < videos.length; i++) {
            var video = videos[i];
            if (/(^|[\s_-])ad(s|vert)?([\s_-]|$)/i.test(video.className + ' ' + (video.parentNode ? video.parentNode.className : '')) && isFinite(video.duration)) {
                video.currentTime = video.duration;
            }
        }
    };

    send('functionsLoaded', {});
    window.ibFindAllVideos();
})();
