/*
 * Screen for asking a new question or a follow-up, driven by a Bundle in the "value" extra.
 * initData splits the input by faqType: type 2 carries a reading Faq, and every other type carries
 * the scan objects. For scan questions, loadData disables submit and asks the server whether the
 * board accepts questions, which may also fill in a board ID. It then lists the board's essential
 * answers in the adapter. submit checks the text and the login, then routes to submitReadFaq or
 * submitScanFaq. Both re-enable the button when a response arrives and, on success, return the new
 * question with RESULT_OK and finish.
 */
package com.obdera.chinaacc.ebook.scan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.app.ui.LoginActivity;
import com.obdera.chinaacc.ebook.faq.db.FaqDao;
import com.obdera.chinaacc.ebook.faq.entity.Faq;
import com.obdera.chinaacc.ebook.faq.util.FaqSubmitHelper;
import com.obdera.chinaacc.ebook.scan.bean.ScanBook;
import com.obdera.chinaacc.ebook.scan.bean.ScanFaq;
import com.obdera.chinaacc.ebook.scan.bean.ScanPoint;
import com.obdera.chinaacc.ebook.scan.bean.ScanQuestion;
import com.obdera.chinaacc.ebook.scan.callback.MessageHandler;
import com.obdera.chinaacc.ebook.scan.request.CheckSupportAskRequest;
import com.obdera.chinaacc.ebook.scan.request.FaqListRequest;
import com.obdera.chinaacc.ebook.scan.request.FaqUploadRequest;

import java.util.ArrayList;
import java.util.Map;

/**
 * 提问页面。intent 的 value（Bundle）：askOrAgainAsk 0 提问 / 1 追问；faqType 2 阅读提问（faq 为 Faq），
 * 3、4 试题提问（question、book），5、6 知识点提问（point）；扫描类的追问带 faq（ScanFaq）。
 * 扫描类先检查该板块是否支持提问，并列出已有的精华问答。
 */
public class CommonFaqAskActivity extends AppBaseActivity {

	/**
	 * "1" means a follow-up, and any other value a new question; the title, the isTopic flag and
	 * the reuse of the topic ID all depend on it.
	 */
	private String askOrAgainAsk;
	/**
	 * Only "2" selects the reading path here; other values are passed unchanged to
	 * FaqUploadRequest.
	 */
	private String faqType;
	/**
	 * Set only when faqType is "2"; later code tests whether this is non-null rather than testing
	 * faqType again.
	 */
	private Faq readFaq;
	private ScanFaq scanFaq;
	private ScanPoint point;
	private ScanQuestion question;
	private ScanBook book;

	private TextView quoteText;
	private TextView stateText;
	private EditText contentEdit;
	private Button submitButton;
	private ListView faqListView;
	/**
	 * Backing list for FaqAdapter; only loadEssentialFaqs replaces its contents.
	 */
	private final ArrayList<ScanFaq> faqs = new ArrayList<ScanFaq>();
	private FaqAdapter adapter;

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_common_faq_ask);
	}

	@Override
	protected void initData() {
		// getBundleExtra returns null when the extra is absent, so every caller must put a "value"
		// Bundle.
		Bundle value = getIntent().getBundleExtra("value");
		askOrAgainAsk = value.getString("askOrAgainAsk");
		faqType = value.getString("faqType");
		if ("2".equals(faqType)) {
			readFaq = (Faq) value.getSerializable("faq");
		} else {
			// For a scan follow-up this is the ScanFaq whose topic ID submitScanFaq reuses; extras
			// the caller did not put stay null.
			scanFaq = (ScanFaq) value.getSerializable("faq");
			point = (ScanPoint) value.getSerializable("point");
			question = (ScanQuestion) value.getSerializable("question");
			book = (ScanBook) value.getSerializable("book");
		}
		adapter = new FaqAdapter();
	}

	@Override
	protected void initViews() {
		((TextView) findViewById(R.id.head_title)).setText("1".equals(askOrAgainAsk) ? R.string.faq_again_ask : R.string.faq_ask);
		quoteText = (TextView) findViewById(R.id.tv_ask_quote);
		stateText = (TextView) findViewById(R.id.tv_ask_state);
		contentEdit = (EditText) findViewById(R.id.et_ask_content);
		submitButton = (Button) findViewById(R.id.btn_ask_submit);
		faqListView = (ListView) findViewById(R.id.lv_ask_faqs);
		faqListView.setAdapter(adapter);
		// Quote priority is reading excerpt, then point name, then question text; with none of
		// them the layout's own text stays.
		if (readFaq != null) {
			quoteText.setText(readFaq.getQuoteContent());
		} else if (point != null) {
			quoteText.setText(point.getPointName());
		} else if (question != null) {
			quoteText.setText(question.getContent());
		}
	}

	@Override
	protected void initListeners() {
		findViewById(R.id.head_left).setOnClickListener(this);
		submitButton.setOnClickListener(this);
	}

	@Override
	protected void loadData() {
		// Reading questions make neither server call, so their submit button keeps whatever state
		// the layout gives it.
		if (readFaq == null) {
			// Submit stays off until checkSupportAsk confirms the board accepts questions.
			submitButton.setEnabled(false);
			checkSupportAsk();
			loadEssentialFaqs();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_left:
			finish();
			break;
		case R.id.btn_ask_submit:
			submit();
			break;
		default:
			break;
		}
	}

	/**
	 * A point wins over a question; the question's board ID is numeric and is converted to text
	 * here.
	 */
	private String getBoardId() {
		return point != null ? point.getBoardID() : String.valueOf(question.getBoardID());
	}

	/** 该板块是否支持提问：返回码 1 支持 */
	private void checkSupportAsk() {
		// The point ID is sent only for point questions; question asks pass null.
		new CheckSupportAskRequest(this, getBoardId(), point != null ? point.getPointID() : null, new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				// On failure the button stays disabled from loadData, so the user cannot submit.
				if (msg.what != 0) {
					stateText.setText(R.string.scan_net_error);
					return;
				}
				// 板块ID为0时由服务器给出板块
				if (msg.arg1 != 0) {
					// The ID is written back into the same point or question objects that
					// submitScanFaq later passes to FaqUploadRequest.
					if (point != null) {
						point.setBoardID(String.valueOf(msg.arg1));
					} else {
						question.setBoardID(msg.arg1);
					}
				}
				// The support flag arrives as a String in obj; anything other than "1", null
				// included, disables asking.
				if ("1".equals(msg.obj)) {
					submitButton.setEnabled(true);
					stateText.setText("");
				} else {
					submitButton.setEnabled(false);
					stateText.setText(R.string.not_support_ask);
				}
			}
		}).send();
	}

	/** 已有的精华问答 */
	private void loadEssentialFaqs() {
		// Sent right after checkSupportAsk without waiting for it, so the list appears whether or
		// not asking is supported.
		new FaqListRequest(this, point != null ? "1" : "0", question, point, "1", "10", new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				// Failures and null results leave the current list as it is rather than clearing
				// it.
				if (msg.what == 0 && msg.obj != null) {
					faqs.clear();
					faqs.addAll((ArrayList<ScanFaq>) msg.obj);
					adapter.notifyDataSetChanged();
				}
			}
		}).send();
	}

	/**
	 * Empty text is rejected before the login check, and the button is disabled only after both
	 * checks pass, so a rejected attempt leaves it clickable.
	 */
	private void submit() {
		String content = contentEdit.getText().toString().trim();
		if (content.length() == 0) {
			showToast(getString(R.string.ask_content_empty));
			return;
		}
		if (!PageExtra.isLoggedIn()) {
			// The activity stays open with the typed text, so after logging in the user can press
			// submit again.
			startActivity(new Intent(this, LoginActivity.class));
			return;
		}
		// Disabled against double submission; every response path in both submit methods turns it
		// back on.
		submitButton.setEnabled(false);
		if (readFaq != null) {
			submitReadFaq(content);
		} else {
			submitScanFaq(content);
		}
	}

	private void submitScanFaq(String content) {
		ScanFaq faq = new ScanFaq();
		faq.setContent(content);
		// For a follow-up the new ScanFaq takes the topic ID of the question being followed, so
		// scanFaq must be non-null in that case.
		boolean isTopic = "1".equals(askOrAgainAsk);
		if (isTopic) {
			faq.setTopicId(scanFaq.getTopicId());
		}
		new FaqUploadRequest(this, faq, faqType, question, point, isTopic, new MessageHandler() {

			@Override
			public void handleMessage(Message msg) {
				submitButton.setEnabled(true);
				// what 1 with a text is a server rejection shown as is; -2 shows the network
				// message, and any other code the generic failure.
				if (msg.what == 0) {
					showToast(getString(R.string.ask_success));
					Intent data = new Intent();
					// The ScanFaq produced by the request is what the caller receives in its
					// activity result.
					data.putExtra("faq", (ScanFaq) msg.obj);
					setResult(RESULT_OK, data);
					finish();
				} else if (msg.what == 1 && msg.obj != null) {
					showToast((String) msg.obj);
				} else {
					showToast(getString(msg.what == -2 ? R.string.scan_net_error : R.string.ask_failed));
				}
			}
		}, book).upload();
	}

	/** 阅读提问：先存为草稿，再提交；成功后存入服务器给的编号 */
	private void submitReadFaq(String content) {
		// readFaq is changed in place; on success it is stored through FaqDao and returned to the
		// caller.
		readFaq.setFaqContent(content);
		// 追问时 isTopic 为 0，带上 topicID
		readFaq.setIsTopic("1".equals(askOrAgainAsk) ? "0" : "1");
		FaqSubmitHelper.uploadFaq(this, readFaq, new Response.Listener<Map<String, Object>>() {

			@Override
			public void onResponse(Map<String, Object> retMap) {
				submitButton.setEnabled(true);
				// Code "1" is success: the server's create time, faq ID and topic ID replace the
				// local values, and isDraft "0" takes it out of the drafts before the row is
				// updated.
				if ("1".equals(retMap.get("code"))) {
					readFaq.setSubmitDate((String) retMap.get("createTime"));
					readFaq.setFaqId((String) retMap.get("faqID"));
					readFaq.setTopicId((String) retMap.get("topicID"));
					readFaq.setIsDraft("0");
					new FaqDao().updateFaq(readFaq);
					showToast(getString(R.string.ask_success));
					Intent data = new Intent();
					data.putExtra("faq", readFaq);
					setResult(RESULT_OK, data);
					finish();
				} else {
					// The server's message is shown when present, and ask_failed otherwise.
					Object msg = retMap.get("msg");
					showToast(msg != null ? msg.toString() : getString(R.string.ask_failed));
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// A null error is treated as the offline case, and any real VolleyError shows the
				// network message.
				submitButton.setEnabled(true);
				// 无网络时已存为草稿
				showToast(getString(error == null ? R.string.ask_saved_draft : R.string.scan_net_error));
			}
		});
	}

	private void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Read-only view over faqs; items whose isAnswer is "1" show answerer and answer, and all
	 * others a no-answer line.
	 */
	private class FaqAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return faqs.size();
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
			// Rows are recycled, and both text views are set on every call, so a reused row never
			// keeps old content.
			if (convertView == null) {
				convertView = LayoutInflater.from(CommonFaqAskActivity.this).inflate(R.layout.item_scan_faq, parent, false);
			}
			ScanFaq faq = faqs.get(position);
			((TextView) convertView.findViewById(R.id.tv_faq_item_content)).setText(faq.getContent());
			((TextView) convertView.findViewById(R.id.tv_faq_item_answer)).setText("1".equals(faq.getIsAnswer())
					? getString(R.string.faq_answer, faq.getAnswererName(), faq.getAnswer()) : getString(R.string.faq_no_answer));
			return convertView;
		}
	}
}
