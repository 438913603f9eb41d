/*
 * Finds which timed word is being spoken at a playback time, treating words that share a group id
 * as one identity.
 */
package com.melvenix.android.caption;

import java.util.List;

public final class PronunciationWordStateResolver {
  /**
   * The reached index is the last valid word in list order starting at or before the time; its
   * identity is active only if a valid word with that identity spans the time, e.g. words [0,100)
   * and [100,200) give index 1 active at 150, and index 1 with no identity at 250.
   */
  public Position resolvePosition(long playbackMs, List<TimedWord> syncWords) {
    String active = null;
    String lastReached = null;
    int reachedWordIndex = -1;
    for (int index = 0; index < syncWords.size(); index++) {
      TimedWord word = syncWords.get(index);
      if (word.valid() && word.startMs() <= playbackMs) {
        lastReached = word.identity();
        reachedWordIndex = index;
      }
    }
    if (lastReached == null) return new Position(null, -1);
    for (TimedWord word : syncWords) {
      if (word.valid()
          && lastReached.equals(word.identity())
          && word.startMs() <= playbackMs
          && playbackMs < word.endMs()) {
        active = lastReached;
        break;
      }
    }
    return new Position(active, reachedWordIndex);
  }

  public String resolve(long playbackMs, List<TimedWord> syncWords) {
    return resolvePosition(playbackMs, syncWords).activeIdentity();
  }

  public record Position(String activeIdentity, int reachedWordIndex) {}

  public record TimedWord(
      String tokenId, String groupId, long startMs, long endMs) {
    /**
     * A null or blank group id falls back to the token id.
     */
    public String identity() { return groupId == null || groupId.isBlank() ? tokenId : groupId; }
    public boolean valid() {
      return tokenId != null
          && !tokenId.isBlank()
          && startMs >= 0
          && endMs > startMs;
    }
  }
}
