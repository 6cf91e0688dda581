/*
 * A grid layout manager that, once attached to a RecyclerView, may raise its span count so that
 * each column stays close to the screen width divided by the requested column count.
 * computeSpanCount needs the view's measured width. When that width is still zero, it registers a
 * one-shot SpanCountListener that recomputes the span count after the next layout. The view is
 * held only by a weak reference, set on attach and cleared on detach.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
  protected int columnCount;
  /**
   * Starts empty, so computeSpanCount returns the plain column count until the manager is
   * attached.
   */
  protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

  public ColumnGridLayoutManager(Context context, int columnCount)
  {
    super(context, columnCount);
    this.columnCount = columnCount;
  }

  protected final int computeSpanCount(int columnCount)
  {
    RecyclerView recyclerView = this.recyclerRef.get();

    if (recyclerView == null) {
      return columnCount;
    }
    // A width of 0 means the view has not been laid out yet, so the requested count is used for
    // now and the listener corrects it later.
    if (recyclerView.getWidth() == 0)
    {
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
      return columnCount;
    }

    Context context = recyclerView.getContext();

    if (ScreenUtils.useAdaptiveColumns(context))
    {
      int parentViewWidth = recyclerView.getWidth();

      int defaultColumnWidth = ScreenUtils.getScreenWidth(context) / columnCount;
      int bestColumnWidthDiff = Integer.MAX_VALUE;
      int columnWidthDiff = Integer.MAX_VALUE;
      int bestColumnCount = columnCount;
      // Pick the span count whose column width is closest to the default one; stop once the difference grows again
      for (int extraColumns = 0; extraColumns < 9; extraColumns++) {
        int c = columnCount + extraColumns;
        int w = parentViewWidth / c;
        int widthDiff = Math.abs(w - defaultColumnWidth);
        if (widthDiff < bestColumnWidthDiff)
        {
          bestColumnWidthDiff = widthDiff;
          bestColumnCount = c;
        } else if (widthDiff > columnWidthDiff) {
          return bestColumnCount;
        }

        columnWidthDiff = widthDiff;
      }

      return bestColumnCount;
    }

    return columnCount;
  }

  @Override
  public void onAttachedToWindow(RecyclerView view)
  {
    super.onAttachedToWindow(view);

    this.recyclerRef = new WeakReference<>(view);

    // Each computation starts from the count passed to the constructor, not the adapted one.
    setSpanCount(computeSpanCount(this.columnCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
  {
    super.onDetachedFromWindow(view, recycler);

    // Clearing the reference keeps the manager from holding a detached view.
    this.recyclerRef = new WeakReference<>(null);
  }

  protected final class SpanCountListener
    implements ViewTreeObserver.OnGlobalLayoutListener
  {
    private RecyclerView recyclerView;

    public SpanCountListener(RecyclerView recyclerView)
    {
      this.recyclerView = recyclerView;
    }

    @Override
    public final void onGlobalLayout()
    {
      // The listener removes itself before recomputing so it fires only once; before Jelly Bean
      // the removal method had a different name.
      View view = this.recyclerView;
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
      {
        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      }
      else
      {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }

      ((GridLayoutManager)this.recyclerView.getLayoutManager()).setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.columnCount));
    }
  }
}
