/*
 * Binds a list of Faq records to ListView rows, one inflated item layout per row. getView reuses
 * recycled rows through a ViewHolder kept in the view's tag, and clears it with resetViewHolder
 * before filling it again, so no value from the previous row survives. Each row shows an answered
 * or question icon, an unread mark only for answered items not yet read, the content, a
 * book/chapter/section quote chosen by faq type and list type, and a short date. setItems swaps
 * the backing list and asks the ListView to redraw.
 */
package com.obdera.chinaacc.ebook.faq.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.ModelApplication;
import com.obdera.chinaacc.ebook.faq.entity.Faq;
import com.obdera.chinaacc.ebook.faq.util.FaqDateUtils;
import com.obdera.frame.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class FaqListAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<Faq> faqs;
	/**
	 * Compared with "0" in getView, where it also makes non-book-scoped items show their book
	 * name.
	 */
	private String listType;

	/**
	 * A null context falls back to the application context and a null list to an empty one, so the
	 * inflater and getView always have something to use.
	 */
	public FaqListAdapter(Context context, List<Faq> faqs, String listType) {
		if (context == null) {
			this.context = ModelApplication.getContext();
		} else {
			this.context = context;
		}
		
		if (faqs == null) {
			this.faqs = new ArrayList<Faq>();
		} else {
			this.faqs = faqs;
		}
		this.listType = listType;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		// Also guards against a null list installed later through setItems.
		return faqs != null ? faqs.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return faqs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Faq faq = faqs.get(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_faq_list, null);
			holder = new ViewHolder();
			holder.readMarkIcon = (ImageView) convertView
					.findViewById(R.id.faq_item_is_read);
			holder.usernameView = (TextView) convertView
					.findViewById(R.id.faq_item_username);
			holder.contentView = (TextView) convertView
					.findViewById(R.id.faq_item_content);
			holder.stateIcon = (ImageView) convertView
					.findViewById(R.id.faq_item_state2);
			holder.createTimeView = (TextView) convertView
					.findViewById(R.id.faq_item_create_time);
			holder.chapterQuoteView = (TextView) convertView
					.findViewById(R.id.faq_item_quote_chapter);
			holder.selectionQuoteView = (TextView) convertView
					.findViewById(R.id.faq_item_quote_selection);
			holder.bookNameQuoteView = (TextView) convertView
					.findViewById(R.id.faq_item_quote_bookname);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			// On the reuse path, text is cleared and default visibilities are restored, so fields
			// this row leaves untouched do not show the previous row's data.
			resetViewHolder(holder);
		}
		// The unread mark appears only when isAnswer is "1" and isRead is neither null, "1" nor
		// "2"; e.g. isAnswer "1" with isRead "0" shows it.
		if (faq.getIsAnswer() != null && faq.getIsAnswer().equals("1")) {
			holder.stateIcon.setImageResource(R.drawable.img_answer_blue);
			if(faq.getIsRead() == null || faq.getIsRead().equals("1") || faq.getIsRead().equals("2")){
				holder.readMarkIcon.setVisibility(View.INVISIBLE);
			}else{
				holder.readMarkIcon.setVisibility(View.VISIBLE);
			}
		} else {
			holder.stateIcon.setImageResource(R.drawable.img_question_read);
			holder.readMarkIcon.setVisibility(View.INVISIBLE);
		}
		holder.usernameView.setText(PageExtra.getAccountPsw());
		holder.contentView.setText(faq.getFaqContent());
		// Types that occur inside "3456", such as "4", show only the book name and hide the
		// chapter and section quotes.
		if("3456".contains(faq.getFaqType())){
			holder.bookNameQuoteView.setVisibility(View.VISIBLE);
			holder.bookNameQuoteView.setText(faq.getBookName());
			holder.selectionQuoteView.setVisibility(View.GONE);
			holder.chapterQuoteView.setVisibility(View.GONE);
		}else{
			holder.chapterQuoteView
					.setText(faq.getChapterName());
			// A section name that is empty or the literal text "null" hides the section line.
			if (StringUtil.isEmpty(faq.getSectionName()) || "null".equals(faq.getSectionName())) {
				holder.selectionQuoteView.setVisibility(View.GONE);
			} else {
				holder.selectionQuoteView
						.setText(faq.getSectionName());
				holder.selectionQuoteView.setVisibility(View.VISIBLE);
			}
			if(listType.equals("0")){
				holder.bookNameQuoteView.setVisibility(View.VISIBLE);
				holder.bookNameQuoteView.setText(faq.getBookName());
			}
		}
		
		String date = FaqDateUtils.formatShort(faq.getSubmitDate());
		holder.createTimeView.setText(date + " ");
		return convertView;
	}
	
	/**
	 * Puts a recycled row back to the defaults getView expects: chapter visible, section and book
	 * quotes gone, unread mark hidden. The state icon is not reset because getView always sets it.
	 */
	public void resetViewHolder(ViewHolder holder){
		holder.readMarkIcon.setVisibility(View.INVISIBLE);
		holder.usernameView.setText(null);
		holder.contentView.setText(null);
		holder.createTimeView.setText(null);
		holder.chapterQuoteView.setText(null);
		holder.chapterQuoteView.setVisibility(View.VISIBLE);
		holder.selectionQuoteView.setText(null);
		holder.selectionQuoteView.setVisibility(View.GONE);
		holder.bookNameQuoteView.setVisibility(View.GONE);
	}

	static class ViewHolder {
		ImageView readMarkIcon;
		ImageView stateIcon;
		TextView usernameView;
		TextView contentView;
		TextView createTimeView;
		TextView chapterQuoteView;
		TextView selectionQuoteView;
		TextView bookNameQuoteView;
	}

	/**
	 * Replaces the list reference without copying it; notifyDataSetChanged makes the ListView call
	 * getCount and getView again.
	 */
	public void setItems(List<Faq> items) {
		this.faqs = items;
		super.notifyDataSetChanged();

	}
}
