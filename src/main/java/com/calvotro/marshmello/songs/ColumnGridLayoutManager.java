package com.calvotro.marshmello.songs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

  /**
   * Holds the last value given to setSpanCount.
   */
  protected int spanCount;

  /**
   * The column count given to the constructor; it is the starting point whenever the span count
   * is computed again, so the count stays the same across attaches.
   */
  private final int defColumns;

  /**
   * WeakReference to the attached RecyclerView, used for measuring its width. It refers to
   * nothing while the layout manager is detached.
   */
  protected WeakReference<RecyclerView> recyclerRef;

  public ColumnGridLayoutManager(Context context, int defColumns) {
    super(context, defColumns);
    this.defColumns = defColumns;
    recyclerRef = new WeakReference<RecyclerView>(null);
  }

  protected final int computeSpanCount(int defColumns) {
    RecyclerView recycler = recyclerRef.get();
    if (recycler == null) return defColumns;
    // Width is zero before the first layout, so the default is used for now and the count is
    // computed once layout has happened.
    if (recycler.getWidth() == 0) {
      ViewTreeObserver vto = recycler.getViewTreeObserver();
      // Recompute the span count once the view has been laid out
      vto.addOnGlobalLayoutListener(new SpanCountUpdater(recycler));
      return defColumns;
    } else {
      int resultSpanCount = defColumns;
      Context context = recycler.getContext();
      // Only large screens adapt the column count; every other screen keeps the default.
      if (!DisplayUtils.isLargeScreen(context)) {
        return defColumns;
      }
      int recyclerWidth = recycler.getWidth();
      final int idealColumnWidth = DisplayUtils.getScreenWidth(context) / defColumns;
      int currMinDiff = Integer.MAX_VALUE;
      int prevDiff = Integer.MAX_VALUE;
      // Up to nine counts above the default are tried. Example: 2 default columns on a 1080 px
      // screen gives an ideal width of 540; a 1600 px view gives 800, 533, 400..., so 3 columns
      // are chosen.
      final int maxSpanCount = defColumns + 9;
      // Pick the span count whose column width is closest to the ideal width
      for (int spanCount = defColumns; spanCount < maxSpanCount; spanCount++) {
        int columnWidth = recyclerWidth / spanCount;
        int diff = Math.abs(columnWidth - idealColumnWidth);
        if (diff < currMinDiff) {
          currMinDiff = diff;
          resultSpanCount = spanCount;
        } else if (diff > prevDiff) {
          // Stops once the difference grows again, since wider spans only move further from the
          // ideal.
          break;
        }
        prevDiff = diff;
      }
      return resultSpanCount;
    }
  }

  @Override
  public void onAttachedToWindow(RecyclerView recycler) {
    super.onAttachedToWindow(recycler);
    recyclerRef = new WeakReference<>(recycler);
    int newSpanCount = computeSpanCount(defColumns);
    setSpanCount(newSpanCount);
  }

  @Override
  public void onDetachedFromWindow(RecyclerView recycler, RecyclerView.Recycler viewRecycler) {
    super.onDetachedFromWindow(recycler, viewRecycler);
    // Keeps the reference empty while detached, so computeSpanCount returns the default.
    recyclerRef = new WeakReference<>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    this.spanCount = spanCount;
  }

  protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

    private RecyclerView recyclerView;

    public SpanCountUpdater(  RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @Override
    public final void onGlobalLayout() {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        // The listener removes itself on the first callback, so the span count is only recomputed
        // once.
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
      GridLayoutManager lMgr = (GridLayoutManager) recyclerView.getLayoutManager();
      int newSpanCount = computeSpanCount(defColumns);
      lMgr.setSpanCount(newSpanCount);
    }
  }

}
