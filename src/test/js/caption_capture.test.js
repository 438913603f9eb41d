// Loads the page-side caption scripts into a small fake YouTube page with a fake fetch, and checks
// that window.__melveNixCaptionCapture keeps the reader's contract.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const vm = require('node:vm');

const assets = path.join(__dirname, '..', '..', 'main', 'assets');
const body = (anchors) => JSON.stringify({ events: [{ tStartMs: 0, dDurationMs: 2000, segs: [{ utf8: 'hello' }]
  .concat(Array.from({ length: anchors }, (_, i) => ({ utf8: ' w' + i, tOffsetMs: 100 * (i + 1) }))) }] });

function page() {
  const fetched = [], posted = [];
  const window = {
    ytInitialPlayerResponse: {
      videoDetails: { videoId: 'abcdefghijk' },
      captions: { playerCaptionsTracklistRenderer: { captionTracks: [
        { baseUrl: 'https://www.youtube.com/api/timedtext?v=abcdefghijk&lang=en&kind=asr', languageCode: 'en', kind: 'asr', vssId: 'a.en', name: { simpleText: 'English (auto-generated)' } },
        { baseUrl: 'https://www.youtube.com/api/timedtext?v=abcdefghijk&lang=de', languageCode: 'de', vssId: '.de', name: { runs: [{ text: 'Deutsch' }] } }
      ] } }
    },
    __y2CaptionEvents: { postMessage: (message) => posted.push(message) },
    fetch: (url) => {
      fetched.push(String(url));
      const text = String(url).includes('lang=de') ? body(0) : body(String(url).includes('player=1') ? 5 : 1);
      return Promise.resolve({ ok: true, status: 200, text: () => Promise.resolve(text), clone() { return this; } });
    }
  };
  window.window = window;
  const context = vm.createContext(Object.assign(window, {
    location: { href: 'https://m.youtube.com/watch?v=abcdefghijk' },
    document: { querySelector: () => null }, URL, JSON, Promise, AbortController, Date, Array, Object, String
  }));
  for (const name of ['y2_caption_acquisition.js', 'y2_caption_capture.js']) {
    vm.runInContext(fs.readFileSync(path.join(assets, name), 'utf8'), context);
  }
  return { window, fetched, posted };
}

const settle = () => new Promise(resolve => setImmediate(resolve));

test('read fetches the auto track as json3 and answers ready with its body', async () => {
  const { window, fetched, posted } = page();
  const capture = window.__melveNixCaptionCapture;
  assert.strictEqual(JSON.parse(capture.read('abcdefghijk', 'auto')).status, 'loading');
  await settle();
  const reply = JSON.parse(capture.read('abcdefghijk', 'auto'));
  assert.strictEqual(reply.status, 'ready');
  assert.deepStrictEqual([reply.videoId, reply.languageCode, reply.format, reply.generated, reply.vssId, reply.wordTimingCount],
    ['abcdefghijk', 'de', 'json3', false, '.de', 0]);
  assert.ok(fetched[0].includes('lang=de') && fetched[0].includes('fmt=json3'));
  assert.deepStrictEqual(posted, ['abcdefghijk']);
  assert.strictEqual(JSON.parse(capture.read('zzzzzzzzzzz', 'auto')).status, 'idle');
});

test('list names every track with its key', () => {
  const { window } = page();
  assert.deepStrictEqual(JSON.parse(window.__melveNixCaptionCapture.list('abcdefghijk')), { videoId: 'abcdefghijk', tracks: [
    { key: 'a.en', languageCode: 'en', name: 'English (auto-generated)', generated: true },
    { key: '.de', languageCode: 'de', name: 'Deutsch', generated: false }] });
});

test('readTiming gives a later player body of the same track with more anchors', async () => {
  const { window } = page();
  const capture = window.__melveNixCaptionCapture;
  capture.read('abcdefghijk', 'a.en');
  await settle();
  assert.strictEqual(JSON.parse(capture.read('abcdefghijk', 'a.en')).wordTimingCount, 1);
  assert.strictEqual(capture.readTiming('abcdefghijk', 'a.en'), null);
  await window.fetch('https://www.youtube.com/api/timedtext?v=abcdefghijk&lang=en&kind=asr&fmt=json3&player=1');
  await settle();
  const timing = JSON.parse(capture.readTiming('abcdefghijk', 'a.en'));
  assert.deepStrictEqual([timing.generated, timing.format, timing.languageCode, timing.canonicalVssId, timing.wordTimingCount],
    [true, 'json3', 'en', 'a.en', 5]);
});
