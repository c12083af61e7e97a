/*
 * An unchangeable record of one drawn stroke. The constructor wraps the owner in a Header and the
 * points in a Path, and stores the colour, width, style, times and layer exactly as given. Callers
 * read everything back through getters, and nothing can be changed after construction.
 */
package app.group;

import android.graphics.PointF;

import java.util.List;

import app.group.model.GroupMember;

/**
 * One stroke drawn by a member: who drew it, its points and how it looks.
 */
public class DrawingSegment {

    /** Who the segment belongs to. */
    public static class Header {
        private final GroupMember owner;

        public Header(GroupMember owner) {
            this.owner = owner;
        }

        public GroupMember getOwner() {
            return owner;
        }
    }

    /** The points of the stroke, in drawing order. */
    public static class Path {
        private final List<PointF> points;

        public Path(List<PointF> points) {
            // The list is kept by reference, not copied, so any later change the caller makes to
            // it shows through getPoints.
            this.points = points;
        }

        public List<PointF> getPoints() {
            return points;
        }
    }

    private final Header header;
    private final int segmentId;
    private final Path path;
    private final int color;
    private final float width;
    private final int style;
    private final long startTime;
    private final long endTime;
    private final int layer;

    /**
     * Values are stored without any range checks, so callers must supply a sensible width and an
     * endTime that is not before startTime.
     */
    public DrawingSegment(GroupMember owner, int segmentId, List<PointF> points, int color, float width,
                          int style, long startTime, long endTime, int layer) {
        this.header = new Header(owner);
        this.segmentId = segmentId;
        this.path = new Path(points);
        this.color = color;
        this.width = width;
        this.style = style;
        this.startTime = startTime;
        this.endTime = endTime;
        this.layer = layer;
    }

    public Header getHeader() {
        return header;
    }

    public int getSegmentId() {
        return segmentId;
    }

    public Path getPath() {
        return path;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public int getStyle() {
        return style;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getLayer() {
        return layer;
    }
}
