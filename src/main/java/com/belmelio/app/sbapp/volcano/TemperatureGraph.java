package com.belmelio.app.sbapp.volcano;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.utility.MVapUtility;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 *
 * Graph that draws temperature samples received to a view.
 * Uses a rolling buffer in order to draw only the last samples.
 *
 */
public class TemperatureGraph extends View {
    private static final String TAG = "TemperatureGraph";

    private static final int T_GROUND = 0;
    private static final int MAX_POINT_COUNT = 600;    // necessary ring buffer depth
    private static final int T_MAX = 240;
    /**
     * These fields are static, so every graph instance shares one buffer and one target. The
     * samples survive the view being recreated.
     */
    private static ConcurrentLinkedQueue<Integer> points = new ConcurrentLinkedQueue<>();
    private static ConcurrentLinkedQueue<Long> pointsTime = new ConcurrentLinkedQueue<>();
    private static int tTarget = 0;     // target temperature
    private Paint paint = new Paint();  // paint for drawing the graph
    private Paint textPaint = new Paint();  // paint for drawing the operations time text
    private int w, h;               // canvas width / height
    private float xLast;
    private Paint paintTarget = new Paint();    // paint for drawing the target temperature line
    private Path path = new Path();     // path instance used for drawing to save time & avoid garbage collection

    public TemperatureGraph(Context context) {
        super(context);

        init();
    }

    public TemperatureGraph(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public TemperatureGraph(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        paint.setColor(getResources().getColor(R.color.Orange));
        paint.setStrokeWidth(5);
        paint.setStyle(Paint.Style.STROKE);

        paintTarget.setColor(Color.BLACK);
        paintTarget.setStrokeWidth(5);
        paintTarget.setStyle(Paint.Style.STROKE);

        textPaint.setColor(getResources().getColor(R.color.Orange));
        textPaint.setTextSize(48);
    }

    public void setTarget(int t) {
        tTarget = t;
    }

    /**
     * Draws the path of temperatures to the canvas
     * @param canvas canvas to draw path
     */
    @Override
    public void onDraw(Canvas canvas) {

        w = canvas.getWidth();
        h = canvas.getHeight();

        // Pixels per degree. E.g. h = 480 gives 2 px per degree, so 120 °C is drawn at y = 240 and
        // values above 240 fall above the top edge.
        float pixelsPerDegree = (float) h / (T_MAX - T_GROUND);

        path.reset();

        // draw target temperature
        float yTarget = h - ((tTarget - T_GROUND) * pixelsPerDegree); // Invert height so the temperature goes up.

        // Drawn only when it lies strictly inside the view. A target of 0 or of 240 and above
        // draws no line.
        if ((yTarget > 0) && (yTarget < h)) {   // draw a line to the target temperature if it's visible
            path.moveTo(0, yTarget);
            path.lineTo(w, yTarget);
            canvas.drawPath(path, paintTarget);
            path.reset();
        }

        xLast = 0;
        // Each sample gets w / 600 px, so a full buffer spans the width. E.g. w = 1200 gives 2 px
        // per sample, and fewer samples fill only the left part.
        float pixelsPerSample = (float) w / MAX_POINT_COUNT;
        boolean first = true;

        // The queue iterators tolerate addPoint running on another thread during the draw and do
        // not throw.
        Iterator<Integer> itTemperature = points.iterator();
        Iterator<Long> itTime = pointsTime.iterator();
        long tStart = -1;
        long tEnd = -1;

        while (itTemperature.hasNext()) {
            float x = xLast + pixelsPerSample;
            float t = itTemperature.next();
            float y = h - ((t - T_GROUND) * pixelsPerDegree); // Invert height so the temperature goes up.

            if (first) {
                path.moveTo(x, y);
                first = false;
            } else {
                path.lineTo(x, y);
            }
            xLast = x;
        }

        // Only the first and last timestamps are kept. With no samples both stay -1, giving an
        // elapsed time of 0.
        while (itTime.hasNext()) {
            if (tStart < 0) {
                tStart = itTime.next();
                tEnd = tStart;
            } else {
                tEnd = itTime.next();
            }
        }

        canvas.drawPath(path, paint);
        // elapsed time of the buffered samples; the text is not drawn
        MVapUtility.getTimeMinSecString((int)((tEnd - tStart) / 1000));

        if (!(xLast < ((float) w / 2))) {
            textPaint.getTextSize();
        }
    }

    /**
     * Adds a point to the underlying ring buffer of integer Points
     * @param point temperature in degrees celsius
     */
    public void addPoint(int point) {
        // Zero and negative readings are dropped, including the -1 used when a value is missing.
        if (point > 0) {
            points.add(point);
            pointsTime.add(System.currentTimeMillis());
            // Both queues get one add and one poll together, so temperatures and times stay paired
            // and hold at most 600 entries.
            if (points.size() > MAX_POINT_COUNT) {          // keep the buffer < MAX_POINT_COUNT
                points.poll();
                pointsTime.poll();
            }
        }
    }
}
