/*
 * An ExpandableListView whose groups can open and close with their children sliding in and out.
 * While a group animates, its adapter stands one placeholder row in for all of the group's
 * children; the placeholder draws the real child rows and its height runs from nothing to their
 * full height (or back) in 300 ms. Afterwards the real rows take its place. A group that is not on
 * screen simply expands or collapses.
 */
package com.taldanex.noqu.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Expects an adapter extending AnimatedExpandableListAdapter; the animated expand and collapse
 * rely on its animations map and its real child views.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    private static final int ANIMATION_DURATION = 300;

    private AnimatedExpandableListAdapter adapter;

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        // Any other adapter type throws ClassCastException here, after super.setAdapter has
        // already accepted it.
        this.adapter = (AnimatedExpandableListAdapter) adapter;
    }

    /**
     * The animation is registered at height 0 before expandGroup, so the newly expanded group
     * first lays out as one empty placeholder row that then grows to the full height. The result
     * is whatever expandGroup returns.
     */
    public boolean expandGroupWithAnimation(int groupPosition) {
        if (!isGroupOnScreen(groupPosition)) {
            return expandGroup(groupPosition);
        }
        GroupAnimation animation = startAnimation(groupPosition, 0);
        boolean expanded = expandGroup(groupPosition);
        run(animation, groupPosition, 0, animation.fullHeight, false);
        return expanded;
    }

    /**
     * The group stays expanded while it animates: notifyDataSetChanged swaps its real rows for the
     * full-height placeholder, which shrinks to 0, and collapseGroup runs only when the animation
     * ends. The animated path always returns true.
     */
    public boolean collapseGroupWithAnimation(int groupPosition) {
        if (!isGroupOnScreen(groupPosition) || !isGroupExpanded(groupPosition)) {
            return collapseGroup(groupPosition);
        }
        GroupAnimation animation = startAnimation(groupPosition, -1);
        adapter.notifyDataSetChanged();
        run(animation, groupPosition, animation.fullHeight, 0, true);
        return true;
    }

    /**
     * A group whose header is only partly visible still counts as on screen.
     */
    private boolean isGroupOnScreen(int groupPosition) {
        int flat = getFlatListPosition(getPackedPositionForGroup(groupPosition));
        return flat >= getFirstVisiblePosition() && flat <= getLastVisiblePosition();
    }

    /**
     * Builds and measures the group's real child rows and hands them to the adapter's placeholder;
     * a negative start height means the full height.
     */
    private GroupAnimation startAnimation(int groupPosition, int startHeight) {
        GroupAnimation animation = new GroupAnimation();
        // Rows are measured at the list's inner width with unspecified height, so each takes its
        // natural height as if laid out in the list.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int count = adapter.getRealChildrenCount(groupPosition);
        animation.gap = getDividerHeight();
        for (int i = 0; i < count; i++) {
            // convertView is null, so these are fresh views that are never attached to the list;
            // they are only measured, laid out and drawn by the placeholder.
            View child = adapter.getRealChildView(groupPosition, i, i == count - 1, null, this);
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            animation.views.add(child);
            // The divider gap is counted only between rows; three rows of 48, 48 and 60 pixels
            // with a gap of 2 give 48 + (48 + 2) + (60 + 2) = 160.
            animation.fullHeight += child.getMeasuredHeight() + (i > 0 ? animation.gap : 0);
        }
        animation.height = startHeight < 0 ? animation.fullHeight : startHeight;
        // From here on getChildrenCount reports a single row for this group until the animation
        // ends.
        adapter.animations.put(groupPosition, animation);
        return animation;
    }

    private void run(final GroupAnimation animation, final int groupPosition, int from, int to,
                     final boolean collapse) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // If the list has not yet built a placeholder, only the stored height changes;
                // getChildView reads it when the row is created.
                animation.height = (Integer) valueAnimator.getAnimatedValue();
                if (animation.placeholder != null) {
                    animation.placeholder.getLayoutParams().height = animation.height;
                    animation.placeholder.requestLayout();
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                // The group collapses before its animation entry is removed, so the following
                // refresh shows no children instead of flashing the real rows.
                if (collapse) {
                    collapseGroup(groupPosition);
                }
                adapter.animations.remove(groupPosition);
                adapter.notifyDataSetChanged();
            }
        });
        animator.start();
    }

    /**
     * State shared by the list, the adapter and the placeholder during one group's animation: the
     * measured rows, the divider gap, the total and current heights, and the placeholder last
     * returned.
     */
    private static class GroupAnimation {
        final List<View> views = new ArrayList<>();
        int gap;
        int fullHeight;
        int height;
        View placeholder;
    }

    /**
     * One row that paints a group's child rows one under another, cut off at its own height.
     */
    private static class Placeholder extends View {
        private GroupAnimation animation;

        Placeholder(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            // Clipping to the current height hides the rows that have not yet slid in; each row is
            // drawn and then the canvas moves down by its height plus the gap, as in the
            // fullHeight sum.
            canvas.clipRect(0, 0, getWidth(), getHeight());
            for (View view : animation.views) {
                view.draw(canvas);
                canvas.translate(0, view.getHeight() + animation.gap);
            }
            canvas.restore();
        }
    }

    /**
     * Adapter for the list: subclasses give the real child rows and their count; while a group
     * animates, this class shows the placeholder row in their place.
     */
    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        /**
         * Keyed by group position; an entry exists only while that group is animating.
         */
        private final SparseArray<GroupAnimation> animations = new SparseArray<>();

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
                                              View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        @Override
        public final int getChildrenCount(int groupPosition) {
            return animations.get(groupPosition) != null ? 1 : getRealChildrenCount(groupPosition);
        }

        @Override
        public final int getChildTypeCount() {
            // Two view types keep the list from handing a Placeholder to getRealChildView as
            // convertView, or a real row to the placeholder path: type 0 is the placeholder and
            // type 1 a real row.
            return 2;
        }

        @Override
        public final int getChildType(int groupPosition, int childPosition) {
            return animations.get(groupPosition) != null ? 0 : 1;
        }

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                       View convertView, ViewGroup parent) {
            GroupAnimation animation = animations.get(groupPosition);
            if (animation == null) {
                return getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            }
            // A recycled Placeholder is reused; since types are kept apart, any other convertView
            // cannot arrive here.
            Placeholder placeholder = convertView instanceof Placeholder
                    ? (Placeholder) convertView : new Placeholder(parent.getContext());
            placeholder.animation = animation;
            placeholder.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, animation.height));
            placeholder.invalidate();
            // Stored so the animator's update listener can resize this row on every frame.
            animation.placeholder = placeholder;
            return placeholder;
        }
    }
}
