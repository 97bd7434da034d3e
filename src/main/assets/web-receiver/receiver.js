// Talks to the phone through /web-receiver-io/: long-polls for commands and posts back
// state, position, volume, media info and errors as JSON.
var IO = '/web-receiver-io/';
var clientId = 'r' + Math.random().toString(36).substring(2) + Date.now().toString(36);
var video = document.getElementById('video');
var image = document.getElementById('image');
var statusText = document.getElementById('status');
var media = null;
var rotation = 0;
var zoom = 1;
var lastPositionSent = 0;

if (typeof ibDebug === 'function') ibDebug();

function send(cmd, payload) {
  var xhr = new XMLHttpRequest();
  xhr.open('POST', IO + cmd, true);
  xhr.setRequestHeader('Client-Id', clientId);
  xhr.setRequestHeader('Content-Type', 'application/json');
  xhr.send(JSON.stringify(payload || {}));
}

function sendState(state) { send('state', { state: state }); }

function sendPosition() {
  send('position', { position: Math.round(video.currentTime * 1000), duration: isFinite(video.duration) ? Math.round(video.duration * 1000) : -1 });
}

function sendMedia() {
  send('media', media ? { url: media.url, mimeType: media.mimeType, type: media.media, title: media.title || '', poster: media.poster || '' } : {});
}

function poll() {
  var xhr = new XMLHttpRequest();
  xhr.open('POST', IO + 'longPoll', true);
  xhr.setRequestHeader('Client-Id', clientId);
  xhr.onload = function () {
    if (xhr.status === 200) {
      try { handle(JSON.parse(xhr.responseText)); } catch (e) { send('error', { type: 'commandProcess', code: -1, message: String(e) }); }
      poll();
    } else {
      setTimeout(poll, 2000);
    }
  };
  xhr.onerror = function () { setTimeout(poll, 2000); };
  xhr.send('{}');
}

function showText(text) { statusText.textContent = text; statusText.style.display = text ? 'block' : 'none'; }

function load(cmd) {
  media = cmd;
  clearSubtitles();
  if (cmd.media === 'image') {
    video.pause();
    video.removeAttribute('src');
    video.style.display = 'none';
    image.style.display = 'block';
    image.src = cmd.url;
    showText('');
    return;
  }
  image.style.display = 'none';
  video.style.display = 'block';
  video.poster = cmd.poster || '';
  video.src = cmd.url;
  if (cmd.position > 0) video.currentTime = cmd.position / 1000;
  if (cmd.subtitle) setSubtitles(cmd.subtitle);
  sendState('loading');
  var started = video.play();
  if (started && started.catch) {
    started.catch(function (e) { send('error', { type: 'videoAutoplay', code: 1, message: String(e) }); });
  }
}

function clearSubtitles() {
  var tracks = video.querySelectorAll('track');
  for (var i = 0; i < tracks.length; i++) video.removeChild(tracks[i]);
}

function setSubtitles(url) {
  clearSubtitles();
  var track = document.createElement('track');
  track.kind = 'subtitles';
  track.src = url;
  track.default = true;
  track.onerror = function () { send('error', { type: 'subtitleLoad', code: 1, message: url }); };
  video.appendChild(track);
  track.track.mode = 'showing';
}

function setStyle(cmd) {
  var style = document.getElementById('cue-style') || document.head.appendChild(document.createElement('style'));
  style.id = 'cue-style';
  style.textContent = 'video::cue { color: ' + cmd.textColor + '; background-color: ' + cmd.backgroundColor +
      '; font-weight: ' + cmd.textStyle + '; font-size: ' + (cmd.textSize || 1) + 'em; }';
}

// Turns on the track whose id, label or language is the given one and every other track off.
function selectTrack(tracks, track, field) {
  if (!tracks) return;
  for (var i = 0; i < tracks.length; i++) {
    var t = tracks[i];
    var on = track != null && (t.id === String(track) || t.label === track || t.language === track);
    t[field] = field === 'mode' ? (on ? 'showing' : 'disabled') : on;
  }
}

function handle(cmd) {
  switch (cmd.cmd) {
    case 'ping': break;
    case 'loadMedia': load(cmd); break;
    case 'play': video.play(); break;
    case 'pause': video.pause(); break;
    case 'stop': video.pause(); video.removeAttribute('src'); video.load(); image.style.display = 'none'; media = null; showText('Ready to receive'); sendState('idle'); break;
    case 'positionSet': video.currentTime = cmd.position / 1000; break;
    case 'positionGet': sendPosition(); break;
    case 'volumeSet': video.volume = Math.max(0, Math.min(1, cmd.volume)); break;
    case 'volumeGet': send('volume', { volume: video.volume }); break;
    case 'speedSet': video.playbackRate = cmd.speed; break;
    case 'getMedia': sendMedia(); sendState(media == null ? 'idle' : video.paused ? 'paused' : 'playing'); break;
    case 'subtitlesSet': setSubtitles(cmd.url); break;
    case 'subtitlesStop': clearSubtitles(); break;
    case 'subtitlesStyleSet': setStyle(cmd); break;
    case 'rotateCW': case 'rotateCCW':
      rotation += cmd.cmd === 'rotateCW' ? 90 : -90;
      image.style.transform = 'rotate(' + rotation + 'deg) scale(' + zoom + ')';
      break;
    case 'zoom':
      if (zoom + cmd.scale > 0) zoom += cmd.scale;
      image.style.transform = 'rotate(' + rotation + 'deg) scale(' + zoom + ')';
      video.style.transform = 'scale(' + zoom + ')';
      break;
    case 'audioTrackSet': selectTrack(video.audioTracks, cmd.track, 'enabled'); break;
    case 'textTrackSet': selectTrack(video.textTracks, cmd.track, 'mode'); break;
    case 'disconnect': video.pause(); media = null; showText('Disconnected'); break;
    default: logger.log(1, 'Unknown command ' + cmd.cmd);
  }
}

video.addEventListener('playing', function () { showText(''); sendState('playing'); });
video.addEventListener('pause', function () { if (media) sendState('paused'); });
video.addEventListener('waiting', function () { sendState('buffering'); });
video.addEventListener('loadeddata', function () { sendState('loaded'); sendMedia(); });
video.addEventListener('ended', function () { sendState('idle'); });
video.addEventListener('volumechange', function () { send('volume', { volume: video.volume }); });
video.addEventListener('timeupdate', function () {
  if (Date.now() - lastPositionSent > 1000) { lastPositionSent = Date.now(); sendPosition(); }
});
video.addEventListener('error', function () {
  if (!media) return;
  var err = video.error;
  send('error', { type: 'videoPlayback', code: err ? err.code : -1, message: err && err.message ? err.message : 'Playback error' });
  sendState('error');
});
image.addEventListener('error', function () { send('error', { type: 'image', code: -1, message: image.src }); });

send('deviceInfo', { userAgent: navigator.userAgent, width: window.innerWidth, height: window.innerHeight });
poll();
