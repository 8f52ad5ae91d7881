/*
 * Lists the selected books with their names and, depending on a mode flag, either each price with
 * its unit or a delete button. Delete taps call back into the hosting activity with the book's
 * shop id and row position. The two notifyDataSetChanged overloads replace the list, and one of
 * them also switches the mode.
 */
package com.obdera.chinaacc.ebook.shopping.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.shopping.book.HasBookSelected;
import com.obdera.chinaacc.ebook.shopping.ui.HasSelectedActivity;
import com.obdera.frame.util.StringUtil;

import java.util.List;

/**
 * 已选书籍适配器
 * 
 **/
public class HasSelectedAdapter extends BaseAdapter {

	/**
	 * Selected books. showPrice switches each row between showing its price and showing a delete
	 * button.
	 */
	private List<HasBookSelected> list;

	private Context context;

	private boolean showPrice = true;// 是否显示价格，否则显示删除按钮

	private LayoutInflater inflater;

	/**
	 * The list comes first and the context second. The context is cast to HasSelectedActivity when
	 * a delete button is tapped.
	 */
	public HasSelectedAdapter(List<HasBookSelected> shopBookList, Context context) {

		this.context = context;
		this.list = shopBookList;
		inflater = LayoutInflater.from(this.context);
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
		final HasBookSelected entity = list.get(position);
		View view = convertView;
		if (null == view) {
			view = inflater.inflate(R.layout.activity_shop_hasselect_item,
					null);
		}
		// The holder is built whenever the tag is missing, not only right after inflating, and
		// then stored in the tag for reuse.
		Item item = (Item) view.getTag();
		if (item == null) {
			item = new Item();
			item.nameText = (TextView) view.findViewById(R.id.nametext);
			item.priceText = (TextView) view.findViewById(R.id.picetext);
			item.yuan = (TextView) view.findViewById(R.id.yuan);
			item.deleteButton = (Button) view.findViewById(R.id.deletebutton);
			view.setTag(item);
		}

		// A null or empty name is written as "", so a recycled row never keeps the previous book's
		// name.
		if (StringUtil.isNotEmpty(entity.getBookShopName())) {
			item.nameText.setText(entity.getBookShopName());
		} else {
			item.nameText.setText("");
		}
		if (showPrice) {
			// Concatenating with "" turns the price into its string form.
			item.priceText.setText(entity.getBookShopPrice() + "");
			item.priceText.setVisibility(View.VISIBLE);
			item.yuan.setVisibility(View.VISIBLE);
			item.deleteButton.setVisibility(View.GONE);
		} else {
			item.deleteButton.setVisibility(View.VISIBLE);
			item.priceText.setVisibility(View.GONE);
			item.yuan.setVisibility(View.GONE);
		}
		// The listener is bound in both modes, but the button is visible only in delete mode.
		// context must be a HasSelectedActivity, and deleteBook receives the book id and the row
		// position.
		item.deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((HasSelectedActivity) context).deleteBook(
						entity.getBookShopId(), position);

			}
		});
		return view;
	}

	/**
	 * Holds the row's views so a recycled row needs no further lookups.
	 */
	class Item {
		public TextView nameText;
		public TextView priceText;
		public TextView yuan; // 元
		public Button deleteButton;

	}

	// 更新已选书籍适配器
	public void notifyDataSetChanged(List<HasBookSelected> shopBookList,
			boolean showPrice) {
		// showPrice true shows prices, and false shows delete buttons.
		this.list = shopBookList;
		this.showPrice = showPrice;
		super.notifyDataSetChanged();
	}

	/**
	 * Keeps the current showPrice mode and only swaps the list.
	 */
	public void notifyDataSetChanged(List<HasBookSelected> list) {
		this.list = list;
		super.notifyDataSetChanged();
	}
}
