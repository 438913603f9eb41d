// Caption capture in the YouTube page: window.__melveNixCaptionCapture answers the app's reader
// (read, list, readTiming, cancel) with JSON strings, and keeps the json3 bodies that the player's
// own caption requests bring, for later word timing.
(function () {
  if (window.__melveNixCaptionCapture) return;
  const acquisition = window.__y2CaptionAcquisition;
  const state = acquisition.state;

  function withDebug(reply) {
    if (window.__y2CaptionDebug) reply.debugEvents = state.debugEvents.slice();
    return JSON.stringify(reply);
  }

  /** Keeps a json3 body the player itself requested from the timed-text API. */
  function keepPlayerBody(url, body) {
    try {
      const parsed = new URL(url, location.href);
      if (!/\/api\/timedtext/.test(parsed.pathname) || parsed.searchParams.get('fmt') !== 'json3') return;
      const languageCode = parsed.searchParams.get('lang');
      if (!languageCode || !body || body.length > 1500000) return;
      const generated = parsed.searchParams.get('kind') === 'asr';
      state.playerBodies.push({
        videoId: parsed.searchParams.get('v'), languageCode: languageCode, generated: generated,
        body: body, wordTimingCount: acquisition.anchors(body)
      });
      if (state.playerBodies.length > 8) state.playerBodies.shift();
      acquisition.debug('player_body', languageCode);
      if (window.__y2CaptionEvents) window.__y2CaptionEvents.postMessage(parsed.searchParams.get('v') || '');
    } catch (_) {}
  }

  if (typeof window.fetch === 'function' && !window.__y2NativeFetch) {
    const nativeFetch = window.__y2NativeFetch = window.fetch;
    window.fetch = function (input, init) {
      const url = typeof input === 'string' ? input : input && input.url;
      const result = nativeFetch.apply(this, arguments);
      if (url && /\/api\/timedtext/.test(url)) {
        result.then(response => response.clone().text()).then(body => keepPlayerBody(url, body)).catch(() => {});
      }
      return result;
    };
  }
  if (window.XMLHttpRequest && !window.XMLHttpRequest.prototype.__y2Wrapped) {
    const proto = window.XMLHttpRequest.prototype;
    const open = proto.open, send = proto.send;
    proto.__y2Wrapped = true;
    proto.open = function (method, url) { this.__y2Url = String(url); return open.apply(this, arguments); };
    proto.send = function () {
      if (this.__y2Url && /\/api\/timedtext/.test(this.__y2Url)) {
        this.addEventListener('load', () => {
          if (this.status >= 200 && this.status < 300 && (this.responseType === '' || this.responseType === 'text')) keepPlayerBody(this.__y2Url, this.responseText);
        });
      }
      return send.apply(this, arguments);
    };
  }

  window.__melveNixCaptionCapture = {
    read: function (videoId, trackKey) {
      acquisition.acquire(videoId, trackKey || 'auto');
      const result = state.videoId === videoId ? state.result : null;
      if (state.status === 'ready' && result) return withDebug(Object.assign({ status: 'ready' }, result));
      return withDebug({ status: state.status, videoId: videoId });
    },
    list: function (videoId) {
      const list = acquisition.tracks(videoId) || [];
      return JSON.stringify({ videoId: videoId, tracks: list.map(track => ({
        key: track.key, languageCode: track.languageCode, name: track.name, generated: track.generated })) });
    },
    readTiming: function (videoId, trackKey) {
      const read = state.status === 'ready' && state.videoId === videoId && state.result;
      if (!read || (trackKey || 'auto') !== state.trackKey) return null;
      const newer = state.playerBodies.filter(entry => (!entry.videoId || entry.videoId === videoId)
        && entry.languageCode === read.languageCode && entry.generated === read.generated
        && entry.wordTimingCount > read.wordTimingCount).pop();
      if (!newer) return null;
      return withDebug({
        status: 'ready', videoId: videoId, body: newer.body, languageCode: newer.languageCode, format: 'json3',
        generated: newer.generated, vssId: read.vssId, canonicalVssId: read.vssId, wordTimingCount: newer.wordTimingCount
      });
    },
    cancel: function () { acquisition.cancel(); }
  };
})();
