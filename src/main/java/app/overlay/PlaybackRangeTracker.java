package app.overlay;

import android.media.MediaFormat;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.video.VideoFrameMetadataListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Tracks the media spans already played, as sorted non-overlapping ranges, so a player can skip
 * ahead over them.
 */
public class PlaybackRangeTracker {

  public static final class TimeRange {
    public long start;
    public long end;
    public TimeRange(long start, long end) {
      this.start = start;
      this.end = end;
    }

    @Override
    public String toString() {
      return start + " - " + end;
    }
  }

  public long durationUs;
  public long pendingStart;
  public final List<TimeRange> ranges = new ArrayList<>();
  public PlaybackRangeTracker(long durationUs) {
    this.durationUs = durationUs;
    pendingStart = -1;
    ranges.clear();
  }

  /**
   * Frame-time listener that seeks the player to the end of the range it is inside; each range end
   * is reported only once in a row.
   */
  public final static class PositionReporter implements VideoFrameMetadataListener {
    public final WeakReference<PlaybackRangeTracker> trackerRef;
    public final WeakReference<SimpleExoPlayer> playerRef;
    public PositionReporter(PlaybackRangeTracker tracker, SimpleExoPlayer player) {
      trackerRef = new WeakReference<>(tracker);
      playerRef = new WeakReference<>(player);
    }

    public long lastReported = -1;

    @Override
    public void onVideoFrameAboutToBeRendered(long presentationTimeUs, long releaseTimeNs, Format format, MediaFormat mediaFormat) {
      PlaybackRangeTracker tracker = trackerRef.get();
      if (tracker == null) {
        return;
      }
      long reportedPosition = -1;
      if (tracker.containsPosition(presentationTimeUs)) {
        reportedPosition = tracker.getRangeEndAt(presentationTimeUs);
        if (reportedPosition != lastReported) {
          ExoPlayer exoPlayer = playerRef.get();
          if (exoPlayer != null) {
            // The range end is in microseconds and the seek target is in milliseconds, hence
            // divided by 1000.
            exoPlayer.seekTo(reportedPosition/1000);
          }
        } else {
          return;
        }
      }
      lastReported = reportedPosition;
    }
  }

  /**
   * Closes the pending span at the given position; the two ends may be given in either order.
   */
  public void addRange(long next) {
    if (!isPending()) {
      return;
    }
    long nf = Math.min(pendingStart, next);
    long nt = Math.max(pendingStart, next);
    // reset state for the next range
    pendingStart = -1;
    // Clips the new span so it does not overlap the ranges already stored.
    for (TimeRange range : ranges) {
      if (nf >= range.start && nf <= range.end) {
        nf = range.end;
      }
      if (nt >= range.start && nt <= range.end) {
        nt = range.start;
      }
    }
    if (nt > nf) {
      Iterator<TimeRange> iter = ranges.iterator();
      while (iter.hasNext()) {
        TimeRange range = iter.next();
        long filledGap = Math.max(range.end - nf, nt - range.start);
        // True when the two ranges overlap; those fully inside the new span are then dropped.
        boolean partOfExistingRange = filledGap < ((nt - nf) + (range.end - range.start));
        if (partOfExistingRange) {
          if (range.start >= nf && range.end <= nt) {
            iter.remove();
          }
        }
      }
      ranges.add(new TimeRange(nf, nt));
      // Sorted by range start.
      Collections.sort(ranges, (tr1, tr2) -> Long.compare(tr1.start, tr2.start));
      if (ranges.size() == 0) {
        return;
      }
      Iterator<TimeRange> findContiguousTimeRanges = ranges.iterator();
      TimeRange current = findContiguousTimeRanges.next();
      while (findContiguousTimeRanges.hasNext()) {
        TimeRange check = findContiguousTimeRanges.next();
        // Merges ranges that touch exactly end-to-start; ranges with a gap stay separate.
        if (check.start == current.end) {
          current.end = check.end;
          findContiguousTimeRanges.remove();
        } else {
          current = check;
        }
      }
    }
  }

  public long getEndFromZero() {
    return getRangeEndAt(0);
  }

  public long getRangeStart() {
    for (TimeRange range : ranges) {
      if (range.end == durationUs) {
        return range.start;
      }
    }
    return durationUs;
  }

  /**
   * Returns the end of the range holding the position (start included, end excluded), or the
   * position itself if no range holds it.
   */
  public long getRangeEndAt(long position) {
    long nextRead = position;
    for (TimeRange range : ranges) {
      if (position >= range.start && position < range.end) {
        nextRead = range.end;
      }
    }
    return nextRead;
  }

  public boolean isPending() {
    return pendingStart != -1;
  }

  public boolean startsAtZero() {
    for (TimeRange range : ranges) {
      if (range.start == 0) {
        return true;
      }
    }
    return false;
  }

  public boolean containsPosition(long presentationTimeUs) {
    for (TimeRange range : ranges) {
      // Both bounds are exclusive, unlike getRangeEndAt, so a frame exactly at a range start is
      // not skipped.
      if (presentationTimeUs > range.start && presentationTimeUs < range.end) {
        return true;
      }
    }
    return false;
  }
}
