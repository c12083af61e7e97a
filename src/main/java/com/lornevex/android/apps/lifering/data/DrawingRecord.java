package com.lornevex.android.apps.lifering.data;

import app.group.model.Identifier;

/**
 * A drawing segment as it is stored: its owner and the part of its path it covers.
 */
public class DrawingRecord {
    public final Identifier owner = new Identifier();
    public int startIndex;
    public int pointCount;
    public int color;
    public float width;
    public int style;
    public long startTime;
    public long endTime;
    public int layer;
}
