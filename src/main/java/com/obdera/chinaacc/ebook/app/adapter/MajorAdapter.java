/*
 * Turns a list of major pairs into ListView rows. getView reuses a view holder kept in the row's
 * tag and paints each filled slot with a rounded background in that major's own color. It hides
 * empty slots and sends taps back to the hosting LeadMajorActivity with the tapped major's id. The
 * list is held by reference, so the adapter always reads the caller's current contents.
 */
package com.obdera.chinaacc.ebook.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.entity.MajorSelection;
import com.obdera.chinaacc.ebook.app.ui.LeadMajorActivity;
import com.obdera.frame.util.StringUtil;

import java.util.List;

/**
 * Each row shows up to two majors side by side, from getFirstMajor() and getSecondMajor() of one
 * MajorSelection, in layout0 and layout1.
 */
public class MajorAdapter extends BaseAdapter {

	/**
	 * Eight radii, one x and y pair for each of the four corners. All are 12, so every corner of
	 * the colored background has the same rounding.
	 */
	float[] outerR = new float[] { 12, 12, 12, 12, 12, 12, 12, 12 };

	/**
	 * Built once from the constructor's context and used for every row that has to be inflated.
	 */
	private LayoutInflater inflater;
	/**
	 * The caller's list itself, not a copy; getCount, getItem and getView all read it directly.
	 */
	private List<MajorSelection> majorLists;
	private Context context;

	/**
	 * The context must be a LeadMajorActivity. The click handlers cast it to that type, and any
	 * other context throws ClassCastException on the first tap.
	 */
	public MajorAdapter(List<MajorSelection> majors, Context context) {
		this.context = context;
		this.majorLists = majors;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		// One row per selection. For example, five majors paired by
		// AppStateManager.loadMajorSelections give three rows, and the last row has its second
		// slot hidden.
		return majorLists.size();
	}

	@Override
	public Object getItem(int position) {
		return majorLists.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever the list contents change.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final MajorSelection selection = majorLists.get(position);
		// Recycled rows come back with their view holder in the tag. Only a new row pays for
		// inflation and the findViewById lookups.
		if (convertView == null) {
			// Inflated with a null parent, so layout params declared on the item layout's root are
			// not applied.
			convertView = inflater.inflate(R.layout.activity_lead_major_item,
					null);
		}
		// A holder is built whenever the tag is empty, not only when the view is new, so a
		// convertView without a holder is handled too.
		Item item = (Item) convertView.getTag();
		if (item == null) {
			item = new Item();
			item.layout0 = (RelativeLayout) convertView
					.findViewById(R.id.layout0);
			item.layout1 = (RelativeLayout) convertView
					.findViewById(R.id.layout1);

			item.text0 = (TextView) convertView.findViewById(R.id.text0);
			item.text1 = (TextView) convertView.findViewById(R.id.text1);
			item.imageCoin0 = (ImageView) convertView
					.findViewById(R.id.imageicon0);
			item.imageCoin1 = (ImageView) convertView
					.findViewById(R.id.imageicon1);

			convertView.setTag(item);
		}

		// An empty slot is hidden with INVISIBLE, not GONE, so it still takes up its half of the
		// row and a single major doesn't stretch.
		if (selection.getFirstMajor() != null) {
			// A major whose name fails StringUtil.isNotEmpty is hidden the same way as a missing
			// major.
			if (StringUtil.isNotEmpty(selection.getFirstMajor().getName())) {
				// A new drawable is built for each bind because every major has its own color.
				// Color.parseColor throws IllegalArgumentException on a color string it doesn't
				// recognize.
				ShapeDrawable background = new ShapeDrawable(
						new RoundRectShape(outerR, null, null));
				background.getPaint().setColor(
						Color.parseColor(selection.getFirstMajor()
								.getClassBgColor()));
				item.layout0.setBackgroundDrawable(background);
				item.text0.setText(selection.getFirstMajor().getName());
				// The arrow icon is set on every bind along with the text and color, so nothing
				// from the row's previous major carries over.
				item.imageCoin0
						.setBackgroundResource(R.drawable.icon_arrow);
				item.layout0.setVisibility(View.VISIBLE);
			} else {
				item.layout0.setVisibility(View.INVISIBLE);
			}
		} else {
			item.layout0.setVisibility(View.INVISIBLE);
		}

		// The second slot follows exactly the same rules as the first, using layout1, text1 and
		// imageCoin1.
		if (selection.getSecondMajor() != null) {
			if (StringUtil.isNotEmpty(selection.getSecondMajor().getName())) {
				ShapeDrawable background = new ShapeDrawable(
						new RoundRectShape(outerR, null, null));
				background.getPaint().setColor(
						Color.parseColor(selection.getSecondMajor()
								.getClassBgColor()));
				item.layout1.setBackgroundDrawable(background);
				item.text1.setText(selection.getSecondMajor().getName());
				item.imageCoin1
						.setBackgroundResource(R.drawable.icon_arrow);
				item.layout1.setVisibility(View.VISIBLE);
			} else {
				item.layout1.setVisibility(View.INVISIBLE);
			}
		} else {
			item.layout1.setVisibility(View.INVISIBLE);
		}

		// Listeners are set again on every bind. A recycled row would otherwise open the major of
		// the row it last showed.
		item.layout0.setOnClickListener(new View.OnClickListener() {
			// The listener is attached even when a slot is hidden. The parent does not dispatch
			// touches to an INVISIBLE child, so this runs only for a slot that was shown.
			@Override
			public void onClick(View v) {
				((LeadMajorActivity) context).selectMajor(selection.getFirstMajor()
						.getId());
			}
		});

		item.layout1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((LeadMajorActivity) context).selectMajor(selection.getSecondMajor()
						.getId());
			}
		});

		// Returns the same view it received when one was recycled, now rebound to this position.
		return convertView;
	}

	/**
	 * Holds the six child views found once per inflated row, so rebinding a recycled row reads
	 * these fields instead of searching the view tree.
	 */
	class Item {
		public RelativeLayout layout0;
		public TextView text0;
		public ImageView imageCoin0;

		public RelativeLayout layout1;
		public TextView text1;
		public ImageView imageCoin1;
	}

	/**
	 * Returns a bitmap 2 px wider and taller than the source, with a soft alpha shadow drawn under
	 * the original. The source bitmap is recycled, so the caller must not use it afterwards.
	 */
	private Bitmap drawImageDropShadow(Bitmap originalBitmap) {
		// Radius 2 with SOLID keeps the shape opaque inside and blurs it outward, which gives a
		// soft edge around the extracted alpha.
		BlurMaskFilter blurFilter = new BlurMaskFilter(2, BlurMaskFilter.Blur.SOLID);
		Paint shadowPaint = new Paint();
		shadowPaint.setAntiAlias(true);
		shadowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// 50 of 255, so the shadow is about a fifth opaque.
		shadowPaint.setAlpha(50);
		shadowPaint.setMaskFilter(blurFilter);

		int[] offsetXY = new int[2];
		// The result is 2 px larger in each direction; for example, a 48x48 source gives a 50x50
		// bitmap. That leaves room at the right and bottom edges.
		Bitmap bitmap = Bitmap.createBitmap(originalBitmap.getWidth() + 2,
				originalBitmap.getHeight() + 2, Bitmap.Config.ARGB_8888);
		Bitmap shadowBitmap = originalBitmap.extractAlpha(shadowPaint, offsetXY);
		Canvas c = new Canvas(bitmap);
		// The shadow is drawn first so the original image lands on top of it at the same origin.
		c.drawBitmap(shadowBitmap, 0, 0, null);
		c.drawBitmap(originalBitmap, 0, 0, null);
		// Both intermediate bitmaps are recycled, so only the returned composite remains usable.
		shadowBitmap.recycle();
		originalBitmap.recycle();
		return bitmap;
	}

}
