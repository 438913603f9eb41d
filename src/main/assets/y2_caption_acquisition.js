// Caption acquisition in the YouTube page: finds the watch page's caption tracks in the player
// response, fetches the chosen track as json3 and keeps it for window.__melveNixCaptionCapture.
(function () {
  if (window.__y2CaptionAcquisition) return;
  const state = window.__y2CaptionState || (window.__y2CaptionState = {
    videoId: null, trackKey: null, status: 'idle', result: null, controller: null,
    playerBodies: [], debugEvents: []
  });

  function debug(type, detail) {
    if (!window.__y2CaptionDebug) return;
    state.debugEvents.push({ type: type, detail: detail || null, at: Date.now() });
    if (state.debugEvents.length > 50) state.debugEvents.shift();
  }

  function playerResponse() {
    const player = document.querySelector('#movie_player');
    let response = null;
    try { response = player && typeof player.getPlayerResponse === 'function' ? player.getPlayerResponse() : null; } catch (_) {}
    return response || window.ytInitialPlayerResponse || null;
  }

  function trackName(name) {
    if (!name) return '';
    if (typeof name.simpleText === 'string') return name.simpleText;
    return Array.isArray(name.runs) ? name.runs.map(run => run.text || '').join('') : '';
  }

  /** The page's caption tracks for this video, or null while the player response is another video's. */
  function tracks(videoId) {
    const response = playerResponse();
    if (!response || !response.videoDetails || response.videoDetails.videoId !== videoId) return null;
    const list = response.captions && response.captions.playerCaptionsTracklistRenderer
      && response.captions.playerCaptionsTracklistRenderer.captionTracks;
    return (Array.isArray(list) ? list : []).filter(track => track && track.baseUrl && track.languageCode)
      .map(track => ({
        key: track.vssId || ((track.kind === 'asr' ? 'a.' : '.') + track.languageCode),
        languageCode: track.languageCode,
        name: trackName(track.name) || track.languageCode,
        generated: track.kind === 'asr',
        vssId: track.vssId || ((track.kind === 'asr' ? 'a.' : '.') + track.languageCode),
        baseUrl: track.baseUrl
      }));
  }

  /** "auto" takes the first track written by people, else the first track. */
  function choose(list, trackKey) {
    if (trackKey && trackKey !== 'auto') return list.find(track => track.key === trackKey) || null;
    return list.find(track => !track.generated) || list[0] || null;
  }

  /** Word anchors: segments that carry their own offset in the cue. */
  function anchors(body) {
    try {
      const events = JSON.parse(body).events || [];
      let count = 0;
      for (const event of events) for (const seg of (event && event.segs) || []) if (seg && typeof seg.tOffsetMs === 'number') count++;
      return count;
    } catch (_) { return 0; }
  }

  function json3Url(baseUrl) {
    const url = new URL(baseUrl, location.href);
    url.searchParams.set('fmt', 'json3');
    return url.toString();
  }

  function cancel() {
    if (state.controller) state.controller.abort();
    state.controller = null;
    if (state.status === 'loading') state.status = 'idle';
  }

  /** Starts fetching the track unless this video and track are already fetched or under way. */
  function acquire(videoId, trackKey) {
    if (state.videoId === videoId && state.trackKey === trackKey && state.status !== 'idle' && state.status !== 'error') return;
    cancel();
    state.videoId = videoId;
    state.trackKey = trackKey;
    state.result = null;
    const list = tracks(videoId);
    if (list === null) { state.status = 'idle'; debug('player_response_pending', videoId); return; }
    const track = choose(list, trackKey);
    if (!track) { state.status = 'no_tracks'; debug('no_tracks', videoId); return; }
    state.status = 'loading';
    const controller = typeof AbortController === 'function' ? new AbortController() : null;
    state.controller = controller;
    debug('fetch', track.key);
    const nativeFetch = window.__y2NativeFetch || window.fetch;
    nativeFetch.call(window, json3Url(track.baseUrl), { credentials: 'include', signal: controller ? controller.signal : undefined })
      .then(response => response.ok ? response.text() : Promise.reject(new Error('HTTP ' + response.status)))
      .then(body => {
        if (state.controller !== controller || state.videoId !== videoId) return;
        state.controller = null;
        if (!body || body.length > 1500000) { state.status = 'error'; debug('bad_body', body ? body.length : 0); return; }
        state.result = {
          videoId: videoId, body: body, languageCode: track.languageCode, format: 'json3',
          generated: track.generated, vssId: track.vssId, wordTimingCount: anchors(body)
        };
        state.status = 'ready';
        debug('ready', track.key);
        try { if (window.__y2CaptionEvents) window.__y2CaptionEvents.postMessage(videoId); } catch (_) {}
      })
      .catch(error => {
        if (state.controller !== controller) return;
        state.controller = null;
        state.status = 'error';
        debug('fetch_failed', String(error && error.message || error));
      });
  }

  window.__y2CaptionAcquisition = { tracks: tracks, acquire: acquire, cancel: cancel, anchors: anchors, debug: debug, state: state };
})();
