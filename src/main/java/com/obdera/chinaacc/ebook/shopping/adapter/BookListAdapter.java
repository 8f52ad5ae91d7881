/*
 * Lists books as rows with a cover loaded through Universal Image Loader, a name, a price and a
 * set of buttons chosen by purchase and cart state. For unbought books each bind asks CartManager
 * whether the book id is already in the cart. An Add to Cart tap hands the cover drawable and its
 * window location to the registered listener, and then the row position. setBooks replaces the
 * list and refreshes. Covers fade in only the first time a URI loads, tracked in a list shared by
 * every instance.
 */
package com.obdera.chinaacc.ebook.shopping.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.shelf.entity.Book;
import com.obdera.chinaacc.ebook.shopping.db.CartManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 专业列表书籍列表适配器
 * 
 **/
public class BookListAdapter extends BaseAdapter {

	private List<Book> list;

	private Context context;

	private LayoutInflater inflater;

	private BookListAdapterListener onItemBtnClickListener;

	private DisplayImageOptions options;

	private ImageLoadingListener animateFirstListener;

	public BookListAdapter(Context context, List<Book> list) {
		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(this.context);
		// Shows img_book while loading and on failure. RGB_565 uses 2 bytes per pixel instead of 4
		// for ARGB_8888. Images are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.img_book)
				.showImageOnFail(R.drawable.img_book)
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory()
				.cacheOnDisc().build();

		animateFirstListener = new AnimateFirstDisplayListener();
	}

	@Override
	public int getCount() {
		return null == list ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Book bean = list.get(position);
		final ViewHolder holder;
		// Holder pattern: views are looked up once per inflated row and kept in the tag, so
		// recycled rows skip findViewById.
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.shopping_book_list_item,
					null);

			holder = new ViewHolder();

			holder.iv_bookIcn = (ImageView) convertView
					.findViewById(R.id.iv_bookIcn);
			holder.tv_bookName = (TextView) convertView
					.findViewById(R.id.tv_bookName);
			holder.tv_price = (TextView) convertView
					.findViewById(R.id.tv_price);
			holder.bt_putShoppingCar = (Button) convertView
					.findViewById(R.id.bt_putShoppingCar);
			holder.bt_purchased = (Button) convertView
					.findViewById(R.id.bt_purchased);
			holder.bt_alreadyInCar = (Button) convertView
					.findViewById(R.id.bt_alreadyInCar);
			holder.bt_tryRead = (Button) convertView
					.findViewById(R.id.bt_tryRead);
			holder.bt_Read = (Button) convertView.findViewById(R.id.bt_Read);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();

		}
		holder.tv_bookName.setText(bean.getBookName() + "    ");
		// A price of 25 shows as 优惠价25元.
		holder.tv_price.setText("优惠价" + bean.getBookPrice() + "元");
		ImageLoader.getInstance().displayImage(bean.getBookUrl(),
				holder.iv_bookIcn, options, animateFirstListener);
		// Listeners are set again on every bind because they capture position. A listener left
		// over from a recycled view would report the wrong row.
		// A value of 1 shows Read and Purchased. Any other value shows Try Read plus either In
		// Cart or Add to Cart.
		int bool = bean.getIsBuy();

		if (1 == bool) {
			holder.bt_Read.setVisibility(View.VISIBLE);
			holder.bt_tryRead.setVisibility(View.GONE);

			holder.bt_purchased.setVisibility(View.VISIBLE);
			holder.bt_putShoppingCar.setVisibility(View.GONE);
			holder.bt_alreadyInCar.setVisibility(View.GONE);
		} else {
			holder.bt_tryRead.setVisibility(View.VISIBLE);
			holder.bt_Read.setVisibility(View.GONE);
			// A CartManager is built on each bind, so the shown state reflects the cart at the
			// time the row is drawn.
			boolean selectBook = new CartManager(context).isInCart(bean.getBookId());

			if (selectBook) {
				holder.bt_alreadyInCar.setVisibility(View.VISIBLE);
				holder.bt_purchased.setVisibility(View.GONE);
				holder.bt_putShoppingCar.setVisibility(View.GONE);

			} else {
				holder.bt_putShoppingCar.setVisibility(View.VISIBLE);
				holder.bt_alreadyInCar.setVisibility(View.GONE);
				holder.bt_purchased.setVisibility(View.GONE);
				holder.bt_putShoppingCar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// With no listener registered, the tap does nothing.
						if (null != onItemBtnClickListener) {
							// 封面从当前位置飞向购物车
							int[] location = new int[2];
							// location[0] and location[1] receive the cover's x and y in window
							// coordinates, the starting point of the fly animation.
							holder.iv_bookIcn.getLocationInWindow(location);
							// The animation starts before onAddToCart runs, using the cover as it
							// is currently drawn.
							onItemBtnClickListener.startFlyAnimation(holder.iv_bookIcn.getDrawable(), location);
							onItemBtnClickListener.onAddToCart(v, position);
						}
					}
				});

			}
		}

		return convertView;
	}

	/**
	 * 加入购物车按钮点击事件
	 * 
	 * @param onItemBtnClickListener
	 */
	public void setAdapterListener(
			BookListAdapterListener onItemBtnClickListener) {
		this.onItemBtnClickListener = onItemBtnClickListener;

	}

	/**
	 * onAddToCart receives the tapped view and the row position; startFlyAnimation gets the cover
	 * and its window location.
	 */
	public static interface BookListAdapterListener {

		public void onAddToCart(View v, int position);

		public void startFlyAnimation(Drawable drawable, int[] startLocation);

	}

	static class ViewHolder {
		ImageView iv_bookIcn;// 书籍图片
		TextView tv_bookName;// 书籍名称
		TextView tv_price;// 书籍优惠价格
		Button bt_tryRead;
		Button bt_Read;
		Button bt_purchased;
		Button bt_putShoppingCar;
		Button bt_alreadyInCar;

	}
	
	/**
	 * A null list is accepted, since getCount treats it as empty.
	 */
	public void setBooks( List<Book> list) {
		this.list = list;
		super.notifyDataSetChanged();
	}

	/**
	 * displayedImages is static, so a URI fades in only on its first successful load in the
	 * process. Later loads of it, such as in recycled rows, appear at once.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * Wrapped for synchronized access. Every distinct URI is added once, and nothing here ever
		 * removes one.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// A failed load passes a null bitmap, which is skipped, so the URI stays unrecorded
			// and can still fade in later.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// Fade-in lasts 1000 ms.
					FadeInBitmapDisplayer.animate(imageView, 1000);
					displayedImages.add(imageUri);
				}
			}
		}
	}

}
