package app.group.model;

import com.lornevex.android.apps.lifering.Constants;
import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.data.DrawingRecord;
import com.lornevex.android.apps.lifering.util.Logger;

import java.util.LinkedList;

import app.group.DrawingSegment;

/**
 * A queue of drawing segments to process.
 */
public class SegmentQueue {
	private static final String TAG = Constants.LOG_TAG;
	private final static String className = SegmentQueue.class.getSimpleName();

	/**
	 * Static, so all SegmentQueue instances share one list and one lock.
	 */
	private static LinkedList<DrawingSegment> segments = new LinkedList<DrawingSegment>();

	public SegmentQueue() {

	}

	/**
	 * Returns the current size of this list.
	 */
	public int size() {
		synchronized (segments) {
			return (segments == null || segments.isEmpty()) ? 0 : segments.size();
		}
	}

	/**
	 * Adds a new DrawingSegment entry to the list, dropping the oldest entry
	 * once 120 entries are queued.
	 */
	public void add(DrawingSegment newDrawingEntry) {
		if (newDrawingEntry != null) {
			synchronized (segments) {
				// Capped at 120 entries: adding the 121st drops the oldest first, so the size
				// never exceeds 120.
				if (segments.size() >= 120) {
					segments.remove(0);
				}

				segments.add(newDrawingEntry);
			}
		} else {
			Logger.error(TAG, String.format("%s - Error adding drawing segment "
					+ "entry to list - segment was null", className));
		}
	}

	/**
	 * Builds a new record using the information contained in the
	 * specified DrawingSegment.
	 */
	public DrawingRecord toRecord(
			DrawingSegment ds) {
		if (ds != null) {
			DrawingRecord drawRec = new DrawingRecord();

			drawRec.owner.set(ds.getHeader().getOwner().getId());
			// Every call registers the segment with the status manager, so converting the same
			// segment twice registers it twice.
			LifeRingApplication.getInstance().getStatusManager()
					.registerSegment(ds.getHeader().getOwner(), ds.getSegmentId());
			// The record covers the whole path, starting at point 0 and spanning all of its
			// points.
			drawRec.startIndex = 0;
			drawRec.pointCount = ds.getPath().getPoints().size();
			drawRec.color = ds.getColor();
			drawRec.width = ds.getWidth();
			drawRec.style = ds.getStyle();
			drawRec.startTime = ds.getStartTime();
			drawRec.endTime = ds.getEndTime();
            drawRec.layer = ds.getLayer();

			return drawRec;
		} else
			return null;
	}

	/**
	 * Returns the oldest entry while removing it from the list.
	 */
	public DrawingSegment poll() {
		synchronized (segments) {
			if (!segments.isEmpty())
				return segments.poll();
		}
		return null;
	}

	/**
	 * Adds a DrawingSegment to the bottom of the segment queue.
	 */
	public void enqueue(DrawingSegment segment) {
		// A null segment is dropped here without the error log that add writes.
		if (segment != null) {
			add(segment);
		}
	}
}
