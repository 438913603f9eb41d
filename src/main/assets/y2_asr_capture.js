// Audio capture in the YouTube player page for local speech timing: records the video's own audio
// (16 kHz mono PCM16, video time stamped) while it plays, and hands windows of it to the app
// through Y2AsrAudio (onAvailable, onChunk, onError, onSeek).
(function () {
  if (window.__y2AsrCapture || !window.Y2AsrAudio) return;
  const RATE = 16000, MAX_SECONDS = 120, CHUNK_CHARS = 60000, MAX_CHUNKS = 100, WAIT_MS = 8000;
  let video = null, context = null, processor = null, videoId = null;
  let segments = [];            // [{start (video seconds), samples: Int16Array}] in time order
  const waiting = new Map();    // requestId -> {start, duration, deadline}

  function currentVideoId() {
    try { return new URL(location.href).searchParams.get('v'); } catch (_) { return null; }
  }

  function attach() {
    const next = document.querySelector('video');
    if (!next || next === video) return;
    video = next;
    videoId = currentVideoId();
    segments = [];
    try {
      context = context || new (window.AudioContext || window.webkitAudioContext)();
      const source = context.createMediaElementSource(video);
      processor = context.createScriptProcessor(4096, 1, 1);
      source.connect(processor); source.connect(context.destination);
      processor.connect(context.destination);
      processor.onaudioprocess = event => record(event.inputBuffer);
    } catch (error) {
      for (const [requestId] of waiting) Y2AsrAudio.onError(requestId, videoId || '', String(error && error.message || error));
      waiting.clear();
      return;
    }
    video.addEventListener('seeking', () => {
      segments = [];
      Y2AsrAudio.onSeek(videoId || '', video.currentTime);
    });
  }

  /** Resamples one buffer to 16 kHz PCM16 and keeps it at the video time it ends. */
  function record(buffer) {
    if (!video || video.paused) return;
    const input = buffer.getChannelData(0), ratio = buffer.sampleRate / RATE;
    const samples = new Int16Array(Math.floor(input.length / ratio));
    for (let i = 0; i < samples.length; i++) samples[i] = Math.max(-1, Math.min(1, input[Math.floor(i * ratio)])) * 0x7fff;
    const start = video.currentTime - samples.length / RATE;
    segments.push({ start: start, samples: samples });
    while (segments.length && segments[0].start < video.currentTime - MAX_SECONDS) segments.shift();
    for (const [requestId, window] of waiting) {
      if (covered(window.start) >= window.duration) { waiting.delete(requestId); send(requestId, window.start, window.duration); }
      else if (Date.now() > window.deadline) { waiting.delete(requestId); Y2AsrAudio.onError(requestId, videoId || '', 'audio_timeout'); }
    }
  }

  /** Seconds of contiguous audio captured from start. */
  function covered(start) {
    let end = start;
    for (const segment of segments) {
      const segmentEnd = segment.start + segment.samples.length / RATE;
      if (segment.start <= end + 0.05 && segmentEnd > end) end = segmentEnd;
    }
    return Math.max(0, end - start);
  }

  function window16(start, duration) {
    const out = new Int16Array(Math.round(duration * RATE));
    for (const segment of segments) {
      const offset = Math.round((segment.start - start) * RATE);
      for (let i = 0; i < segment.samples.length; i++) {
        const at = offset + i;
        if (at >= 0 && at < out.length) out[at] = segment.samples[i];
      }
    }
    return out;
  }

  function send(requestId, start, duration) {
    const bytes = new Uint8Array(window16(start, duration).buffer);
    let binary = '';
    for (let i = 0; i < bytes.length; i += 0x8000) binary += String.fromCharCode.apply(null, bytes.subarray(i, i + 0x8000));
    const encoded = btoa(binary);
    const total = Math.ceil(encoded.length / CHUNK_CHARS);
    if (total < 1 || total > MAX_CHUNKS) { Y2AsrAudio.onError(requestId, videoId || '', 'audio_window_too_large'); return; }
    for (let index = 0; index < total; index++) {
      Y2AsrAudio.onChunk(requestId, videoId || '', start, index, total, encoded.slice(index * CHUNK_CHARS, (index + 1) * CHUNK_CHARS));
    }
  }

  window.__y2AsrCapture = {
    /** Sends that window of audio once it has been captured, or an error after a wait. */
    request: function (requestId, id, start, duration) {
      attach();
      if (id !== videoId) { Y2AsrAudio.onError(requestId, id, 'video_changed'); return; }
      if (covered(start) >= duration) send(requestId, start, duration);
      else waiting.set(requestId, { start: start, duration: duration, deadline: Date.now() + WAIT_MS + duration * 1000 });
    },
    /** Tells how much audio from start is already captured, and where capture goes on. */
    available: function (requestId, id, start, duration) {
      attach();
      if (id !== videoId) { Y2AsrAudio.onError(requestId, id, 'video_changed'); return; }
      Y2AsrAudio.onAvailable(requestId, id, start, Math.min(duration, covered(start)), video ? video.currentTime : 0);
    }
  };
  document.addEventListener('play', attach, true);
  attach();
})();
