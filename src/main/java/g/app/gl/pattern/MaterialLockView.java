package g.app.gl.pattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 3x3 pattern lock. The pattern is reported both as the list of cells and as the "simple
 * pattern": one digit per cell in the order drawn, 1 to 9 row by row ("1" top left, "9" bottom
 * right).
 */
public class MaterialLockView extends View {

    public enum PatternDisplayMode { Correct, Wrong }

    public static class PatternCell {
        public final int row;
        public final int column;

        PatternCell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        /** The cell's digit, 1 to 9. */
        int getId() {
            return row * 3 + column + 1;
        }
    }

    /** Every callback is a no-op here; users override the ones they need. */
    public static abstract class PatternListener {
        public void onPatternStart() {}
        public void onPatternCellAdded(List<PatternCell> pattern, String simplePattern) {}
        public void onPatternProgress(List<PatternCell> pattern, String simplePattern) {}
        public void onPatternCleared() {}
        public void onPatternReset() {}
        public void onPatternDetected(List<PatternCell> pattern, String simplePattern) {}
        public void onPatternComplete(List<PatternCell> pattern, String simplePattern) {}
    }

    private final List<PatternCell> pattern = new ArrayList<>();
    private final boolean[][] used = new boolean[3][3];
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PatternListener listener;
    private PatternDisplayMode displayMode = PatternDisplayMode.Correct;
    private boolean stealthMode = false;
    private boolean tactileFeedback = true;
    private boolean drawing = false;
    private int circleColor = Color.WHITE;
    private float touchX, touchY;

    public MaterialLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(dp(2));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(dp(4));
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        setClickable(true);
    }

    private float dp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    public void setOnPatternListener(PatternListener listener) {
        this.listener = listener;
    }

    public void setInStealthMode(boolean stealth) {
        stealthMode = stealth;
        invalidate();
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedback = enabled;
    }

    /** Colour of the dots and the line in the normal (not Wrong) mode. */
    public void setCircleColor(int color) {
        circleColor = color;
        invalidate();
    }

    public void setDisplayMode(PatternDisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    public void clearPattern() {
        pattern.clear();
        for (boolean[] row : used) java.util.Arrays.fill(row, false);
        displayMode = PatternDisplayMode.Correct;
        drawing = false;
        invalidate();
    }

    private List<PatternCell> cells() {
        return new ArrayList<>(pattern);
    }

    private String simplePattern() {
        StringBuilder sb = new StringBuilder();
        for (PatternCell c : pattern) sb.append(c.getId());
        return sb.toString();
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        return getPaddingLeft() + cellWidth() * (column + 0.5f);
    }

    private float centerY(int row) {
        return getPaddingTop() + cellHeight() * (row + 0.5f);
    }

    /** The cell whose hit circle (a third of the cell around its centre) holds the point. */
    private PatternCell hitCell(float x, float y) {
        float radius = Math.min(cellWidth(), cellHeight()) / 3f;
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                float dx = x - centerX(c), dy = y - centerY(r);
                if (dx * dx + dy * dy <= radius * radius) return new PatternCell(r, c);
            }
        }
        return null;
    }

    private void addCell(PatternCell cell) {
        if (!pattern.isEmpty()) {
            // A straight jump over an unused cell (1 to 3, 1 to 9...) takes that cell too.
            PatternCell last = pattern.get(pattern.size() - 1);
            int dr = cell.row - last.row, dc = cell.column - last.column;
            if (Math.abs(dr) != 1 && Math.abs(dc) != 1) {
                int mr = last.row + dr / 2, mc = last.column + dc / 2;
                if (!used[mr][mc]) addOne(new PatternCell(mr, mc));
            }
        }
        addOne(cell);
    }

    private void addOne(PatternCell cell) {
        used[cell.row][cell.column] = true;
        pattern.add(cell);
        if (tactileFeedback) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
        if (listener != null) {
            String simple = simplePattern();
            listener.onPatternCellAdded(cells(), simple);
            listener.onPatternProgress(cells(), simple);
        }
    }

    private void touchCell(float x, float y) {
        PatternCell cell = hitCell(x, y);
        if (cell != null && !used[cell.row][cell.column]) addCell(cell);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                if (listener != null) {
                    listener.onPatternCleared();
                    listener.onPatternReset();
                }
                drawing = true;
                if (listener != null) listener.onPatternStart();
                touchCell(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                if (drawing) {
                    for (int h = 0; h < event.getHistorySize(); h++) {
                        touchCell(event.getHistoricalX(h), event.getHistoricalY(h));
                    }
                    touchCell(touchX, touchY);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (drawing) {
                    drawing = false;
                    touchCell(touchX, touchY);
                    if (!pattern.isEmpty() && listener != null) {
                        String simple = simplePattern();
                        listener.onPatternDetected(cells(), simple);
                        listener.onPatternComplete(cells(), simple);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                if (listener != null) {
                    listener.onPatternCleared();
                    listener.onPatternReset();
                }
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int def = (int) dp(250);
        int w = resolveSize(def, widthMeasureSpec);
        int h = resolveSize(def, heightMeasureSpec);
        int side = Math.min(w, h);
        // A square grid: the smaller side wins unless a side is fixed exactly.
        setMeasuredDimension(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY ? w : side,
                MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? h : side);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int color = displayMode == PatternDisplayMode.Wrong ? Color.RED : circleColor;
        boolean showPath = !stealthMode || displayMode == PatternDisplayMode.Wrong;
        circlePaint.setColor(color);
        dotPaint.setColor(color);
        linePaint.setColor(color);
        linePaint.setAlpha(128);
        float radius = Math.min(cellWidth(), cellHeight()) / 3f;
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                canvas.drawCircle(centerX(c), centerY(r), dp(4), dotPaint);
                if (showPath && used[r][c]) canvas.drawCircle(centerX(c), centerY(r), radius, circlePaint);
            }
        }
        if (!showPath || pattern.isEmpty()) return;
        for (int i = 1; i < pattern.size(); i++) {
            PatternCell a = pattern.get(i - 1), b = pattern.get(i);
            canvas.drawLine(centerX(a.column), centerY(a.row), centerX(b.column), centerY(b.row), linePaint);
        }
        if (drawing) {
            PatternCell last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last.column), centerY(last.row), touchX, touchY, linePaint);
        }
    }
}
