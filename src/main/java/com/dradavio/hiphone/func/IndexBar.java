package com.dradavio.hiphone.func;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * The letter bar beside the contact list. It draws '#', the Hangul initial consonants and A-Z
 * top to bottom, the order the contact list sorts in (Hangul names before Latin ones), and
 * touching a letter scrolls the list to the first name starting with it.
 * The letter itself is the section number handed to the adapter's SectionIndexer, which is how
 * GetContact's adapter compares it with SoundSearcher.getInitialSound of each name.
 */
public class IndexBar extends View {
	private static final char[] SECTIONS = ("#ㄱㄴㄷㄹㅁㅂㅅㅇㅈㅊㅋㅌㅍㅎ"
			+ "ABCDEFGHIJKLMNOPQRSTUVWXYZ").toCharArray();

	private ListView listView;
	private Paint paint;

	// constructors, for new IndexBar(context) and for XML inflation
	public IndexBar(Context context) {
		super(context);
		init();
	}

	public IndexBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public IndexBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.GRAY);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	// the list this bar scrolls
	public void setListView(ListView listView) {
		this.listView = listView;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cell = (float) getHeight() / SECTIONS.length;
		// the letters fill their cells, but stay readable in a wide bar
		paint.setTextSize(Math.min(cell * 0.8f, getWidth() * 0.8f));
		float x = getWidth() / 2f;
		// shift from a cell's middle to the text baseline
		float toBaseline = -(paint.ascent() + paint.descent()) / 2f;
		for (int i = 0; i < SECTIONS.length; i++) {
			float y = cell * i + cell / 2f + toBaseline;
			canvas.drawText(String.valueOf(SECTIONS[i]), x, y, paint);
		}
	}

	/**
	 * Pressing or sliding over a letter selects the list position its section gives.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
			return super.onTouchEvent(event);
		}
		if (listView == null || getHeight() == 0) {
			return true;
		}
		int index = (int) (event.getY() * SECTIONS.length / getHeight());
		index = Math.max(0, Math.min(SECTIONS.length - 1, index));

		ListAdapter adapter = listView.getAdapter();
		// with header or footer views the list wraps the adapter it was given
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		if (adapter instanceof SectionIndexer) {
			int position = ((SectionIndexer) adapter).getPositionForSection(SECTIONS[index]);
			// the adapter counts its own rows; the list counts its header views first
			listView.setSelection(position + listView.getHeaderViewsCount());
		}
		return true;
	}
}
