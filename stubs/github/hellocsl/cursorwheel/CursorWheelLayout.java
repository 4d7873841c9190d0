/*
 * Stand-in for CursorWheelLayout (github.hellocsl.cursorwheel), which no registry here serves: a
 * round menu that keeps the child its layout gives it at the center and lays the adapter's views
 * on a circle around it. setSelection, or a tap on an item, selects it and tells the listener.
 */
package github.hellocsl.cursorwheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class CursorWheelLayout extends ViewGroup {

    public interface OnMenuSelectedListener {
        void onItemSelected(CursorWheelLayout parent, View view, int pos);
    }

    public static abstract class CycleWheelAdapter {
        public abstract int getCount();

        public abstract View getView(View parent, int position);

        public abstract Object getItem(int position);
    }

    private final List<View> mItems = new ArrayList<>();
    private View mCenter;
    private OnMenuSelectedListener mListener;

    public CursorWheelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) {
            // The first child becomes the center here, unlike the library, which looks up its
            // center child by a fixed view id.
            mCenter = getChildAt(0);
        }
    }

    public void setAdapter(CycleWheelAdapter adapter) {
        for (View item : mItems) {
            removeView(item);
        }
        mItems.clear();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            View item = adapter.getView(this, i);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelection(position);
                }
            });
            mItems.add(item);
            addView(item);
        }
    }

    public void setOnMenuSelectedListener(OnMenuSelectedListener listener) {
        mListener = listener;
    }

    /**
     * Selecting only marks the item and calls the listener here, unlike the library, which also
     * turns the wheel to bring the item under its cursor and lets the wheel be dragged and flung.
     */
    public void setSelection(int position) {
        for (int i = 0; i < mItems.size(); i++) {
            mItems.get(i).setSelected(i == position);
        }
        if (mListener != null) {
            mListener.onItemSelected(this, mItems.get(position), position);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int centerX = (r - l) / 2;
        int centerY = (b - t) / 2;
        if (mCenter != null) {
            place(mCenter, centerX, centerY);
        }
        int radius = Math.min(centerX, centerY) * 3 / 4;
        for (int i = 0; i < mItems.size(); i++) {
            double angle = 2 * Math.PI * i / mItems.size() - Math.PI / 2;
            place(mItems.get(i), centerX + (int) (radius * Math.cos(angle)), centerY + (int) (radius * Math.sin(angle)));
        }
    }

    private static void place(View child, int x, int y) {
        int w = child.getMeasuredWidth();
        int h = child.getMeasuredHeight();
        child.layout(x - w / 2, y - h / 2, x - w / 2 + w, y - h / 2 + h);
    }
}
