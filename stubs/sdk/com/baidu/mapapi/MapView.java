// Stands in for the Baidu map SDK class com.baidu.mapapi.MapView (the map renderer is not rebuilt): a plain background in a
// Web-Mercator frame (256 * 2^zoom pixels around the world), with its overlays drawn over it and child views placed at
// points. A drag pans, a double tap zooms in, a pinch zooms; then the MKMapViewListener is told. Taps go to the overlays.
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
    static final int TILE_SIZE = 256;
    static final int MIN_ZOOM = 3;
    static final int MAX_ZOOM = 18;

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    /** Beijing until the app sets a centre, in Baidu coordinates. */
    private GeoPoint center = new GeoPoint(39922700, 116416627);
    private int zoom = 12;
    private MKMapViewListener listener;
    private boolean doubleClickZooming;
    private boolean moved;
    private float pinchScale;
    private GestureDetector gestures;
    private ScaleGestureDetector pinch;

    private final Projection projection = new Projection() {
        @Override
        public Point toPixels(GeoPoint in, Point out) {
            if (out == null) {
                out = new Point();
            }
            out.set((int) Math.round(worldX(in.getLongitudeE6()) - worldX(center.getLongitudeE6()) + getWidth() / 2.0),
                    (int) Math.round(worldY(in.getLatitudeE6()) - worldY(center.getLatitudeE6()) + getHeight() / 2.0));
            return out;
        }

        @Override
        public GeoPoint fromPixels(int x, int y) {
            return pointAt(x, y);
        }
    };

    public MapView(Context context) {
        super(context);
        init(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setWillNotDraw(false);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!pinch.isInProgress()) {
                    show(pointAt(getWidth() / 2.0 + distanceX, getHeight() / 2.0 + distanceY), zoom);
                    moved = true;
                }
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                GeoPoint p = pointAt(e.getX(), e.getY());
                for (int i = overlays.size() - 1; i >= 0; i--) {
                    if (overlays.get(i).onTap(p, MapView.this)) {
                        break;
                    }
                }
                invalidate();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (doubleClickZooming) {
                    show(center, zoom + 1);
                    moved = true;
                }
                return true;
            }
        });
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                pinchScale = 1;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                pinchScale *= detector.getScaleFactor();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // each doubling of the finger distance is one level
                int levels = (int) Math.round(Math.log(pinchScale) / Math.log(2));
                if (levels != 0) {
                    show(center, zoom + levels);
                    moved = true;
                }
            }
        });
        pinch.setQuickScaleEnabled(false);
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    public Projection getProjection() {
        return projection;
    }

    public GeoPoint getMapCenter() {
        return new GeoPoint(center.getLatitudeE6(), center.getLongitudeE6());
    }

    public int getZoomLevel() {
        return zoom;
    }

    public void setDoubleClickZooming(boolean enabled) {
        doubleClickZooming = enabled;
    }

    public void regMapViewListener(BMapManager manager, MKMapViewListener listener) {
        this.listener = listener;
    }

    /** Shows point in the middle at zoomLevel (kept within MIN_ZOOM..MAX_ZOOM). */
    void show(GeoPoint point, int zoomLevel) {
        center = new GeoPoint(point.getLatitudeE6(), point.getLongitudeE6());
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
        requestLayout();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        pinch.onTouchEvent(event);
        gestures.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && moved) {
            moved = false;
            if (listener != null) {
                listener.onMapMoveFinish();
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The Baidu MapView paints map imagery here; this stub fills one flat colour, so no roads
        // or labels show behind the overlays.
        canvas.drawColor(Color.rgb(0xF2, 0xEF, 0xE9));
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /** Each child is aligned (e.g. BOTTOM_CENTER) on its point, or on the middle of the map when it has none. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            Point at = params.point != null ? projection.toPixels(params.point, null) : new Point(getWidth() / 2, getHeight() / 2);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int horizontal = params.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
            int vertical = params.alignment & Gravity.VERTICAL_GRAVITY_MASK;
            int x = at.x - (horizontal == Gravity.CENTER_HORIZONTAL ? w / 2 : horizontal == Gravity.RIGHT ? w : 0);
            int y = at.y - (vertical == Gravity.CENTER_VERTICAL ? h / 2 : vertical == Gravity.BOTTOM ? h : 0);
            child.layout(x, y, x + w, y + h);
        }
    }

    private double worldSize() {
        return TILE_SIZE * Math.pow(2, zoom);
    }

    private double worldX(int longitudeE6) {
        return (longitudeE6 / 1E6 / 360 + 0.5) * worldSize();
    }

    private double worldY(int latitudeE6) {
        double sin = Math.sin(Math.toRadians(latitudeE6 / 1E6));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
    }

    private GeoPoint pointAt(double x, double y) {
        double wx = worldX(center.getLongitudeE6()) + x - getWidth() / 2.0;
        double wy = worldY(center.getLatitudeE6()) + y - getHeight() / 2.0;
        double lng = (wx / worldSize() - 0.5) * 360;
        double lat = Math.toDegrees(Math.atan(Math.sinh((0.5 - wy / worldSize()) * 2 * Math.PI)));
        return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lng * 1E6));
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        final GeoPoint point;
        final int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            super(width, height);
            this.point = point;
            this.alignment = alignment;
        }
    }
}
