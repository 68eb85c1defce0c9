/*
 * Plots a scrolling series of scores as dots joined by lines. setScore appends a score, drops the
 * oldest so the points fit the current width at STEP pixels apart, and requests a redraw. onDraw
 * and the returned point both use pointAt, so the caller can place an effect exactly on the newest
 * dot.
 */
package com.example.ottweb.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 打分曲线：每个分数画一个点
 */
public class PointView extends View {
    /** 达到此分数时播放打板效果 */
    private static final int BOOM_SCORE = 80;
    private static final int STEP = 20;
    private final List<Integer> mScores = new ArrayList<Integer>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PointView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.YELLOW);
        mPaint.setStrokeWidth(4);
    }

    /**
     * 画出一个分数；-1表示没有分数，不画
     *
     * @return 分数够打板时为该点的位置，否则为null
     */
    public Point setScore(int score) {
        if (score < 0) {
            return null;
        }
        mScores.add(score);
        // A width of 400 keeps 20 scores; before layout the width is 0 and max keeps one.
        while (mScores.size() > Math.max(1, getWidth() / STEP)) {
            mScores.remove(0);
        }
        invalidate();
        return score >= BOOM_SCORE ? pointAt(mScores.size() - 1) : null;
    }

    private Point pointAt(int index) {
        // Scores are measured up from the bottom: a height of 200 and a score of 80 give y = 200 -
        // 160 = 40.
        return new Point(index * STEP, getHeight() - getHeight() * mScores.get(index) / 100);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < mScores.size(); i++) {
            Point p = pointAt(i);
            canvas.drawCircle(p.x, p.y, 6, mPaint);
            if (i > 0) {
                Point last = pointAt(i - 1);
                canvas.drawLine(last.x, last.y, p.x, p.y, mPaint);
            }
        }
    }
}
