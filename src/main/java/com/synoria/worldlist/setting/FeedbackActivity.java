/*
 * Collects feedback text and a contact string, checks their lengths and posts them to a fixed
 * feedback URL on a worker thread. The submit click copies both fields, validate() gates the send,
 * proDialog() shows a spinner, and runnable builds a FeedbackVo for addOneFeedbackToServer. That
 * method turns the reply into a Message carrying an "itype" entry for handler. On the main thread,
 * handler cancels the spinner, toasts the outcome and closes the screen on success.
 */
package com.synoria.worldlist.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.synoria.my.chinese.R;
import com.synoria.worldlist.ServerConnection;
import com.synoria.worldlist.vo.FeedbackVo;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends  Activity
{
	private WebView wv = null;
	private ProgressDialog myProDialog;
	private EditText content;
	private EditText emails;
	private Button submitButton;
	private TextView headtitle;
	private String mContent; // 内容
	private String mEmail; // 邮箱
	private static final String urlstr = "http://webservice.example/feedback";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_activity);
		
		
		content = (EditText) findViewById(R.id.feedback_content);
		emails  = (EditText) findViewById(R.id.feedback_emails);
		submitButton = (Button) findViewById(R.id.feedback_submit_Button);
		headtitle = (TextView) findViewById(R.id.feedback_title);
		headtitle.setText("意见反馈");
		submitButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View arg0)
			{
				// The text is copied into fields on the main thread before the worker starts. The
				// runnable reads only these copies, and Thread.start makes these writes visible to
				// it.
				mContent = content.getText().toString();
				mEmail = emails.getText().toString();
				if (validate())
				{
					proDialog();
					new Thread(runnable).start();
				}
			}
		});
		
		ImageButton returnButton=(ImageButton)findViewById(R.id.feedback_return_Button);
		returnButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				FeedbackActivity.this.finish();
			}
		});
		returnButton.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Darkens the return button while pressed and restores it on release or move.
				// Returning false lets the click listener still receive the touch and finish the
				// activity.
				switch (event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					returnButton
					.setBackgroundResource(R.color.dark_blue);
					break;
					
				case MotionEvent.ACTION_UP:
					returnButton
					.setBackgroundResource(R.color.blue);
					
					break;
					
				case MotionEvent.ACTION_MOVE:
					returnButton
					.setBackgroundResource(R.color.blue);
					break;
				default:
					break;
				}
				return false;
			}
		});
		
	}

	/**
	 * The no-argument constructor runs during activity construction, so this handler is bound to
	 * the main looper and can touch the UI. Any itype other than "success", including the "fail"
	 * set for transport or parse errors, shows the server-error toast and keeps the screen open.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			myProDialog.cancel();
			Bundle b = msg.getData();
			if (b.getString("itype").equals("success"))
			{
				Toast.makeText(FeedbackActivity.this, "提交成功，谢谢反馈！", Toast.LENGTH_LONG).show();
				FeedbackActivity.this.finish();
			} else
			{
				Toast.makeText(FeedbackActivity.this, "服务器内部错误！", Toast.LENGTH_LONG).show();
			}
		}
	};

	Runnable runnable = new Runnable()
	{
		@Override
		public void run()
		{
			FeedbackVo feedbackVo = new FeedbackVo(mEmail, mContent);
			addOneFeedbackToServer(feedbackVo);
		}
	};

	public void proDialog()
	{
		myProDialog = new ProgressDialog(this);
		myProDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		myProDialog.setMessage("加载中...");
		myProDialog.setIndeterminate(false);
		myProDialog.setCancelable(false);
		myProDialog.show();
		myProDialog.setCanceledOnTouchOutside(false);
	}

	public void addOneFeedbackToServer(FeedbackVo feedbackVo)
	{
		// ServerConnection.connect does the network exchange on this worker thread. A reply of
		// exactly "fail" skips JSON parsing. Each path below sends one message, so handler cancels
		// the spinner.
		String result = ServerConnection.connect(urlstr, feedbackVo);
		Message msg = new Message();
		Bundle b = new Bundle();
		try
		{
			if (!result.equals("fail"))
			{
				JSONObject json = new JSONObject(result);

				// Both branches forward the server's own itype value, so handler makes the success
				// decision. A reply without an itype key throws JSONException and is reported as
				// "fail".
				if (json.getString("itype").equals("success"))
				{
					b.putString("itype", json.getString("itype"));
					msg.setData(b);
					handler.sendMessage(msg);
				} else
				{
					b.putString("itype", json.getString("itype"));
					msg.setData(b);
					handler.sendMessage(msg);
				}
			} else
			{
				b.putString("itype", "fail");
				msg.setData(b);
				handler.sendMessage(msg);
			}
		} catch (JSONException e)
		{
			b.putString("itype", "fail");
			msg.setData(b);
			handler.sendMessage(msg);
			Log.i("FeedbackActivity----->", e.toString());
		}
	}

	/*
	 * 验证数据大小
	 */
	public boolean validate()

	{
		boolean valid = false;
		int contentLength = content.getText().length();
		int emailsLength = emails.getText().length();

		// Only the first failing check shows a toast, in this order: empty content, empty contact,
		// content over 500 characters, contact over 100. For example, 600 characters of content
		// with an empty contact reports the missing contact.
		if (contentLength == 0)
		{
			Toast.makeText(this, "请输入反馈信息！", Toast.LENGTH_LONG).show();
		} else if (emailsLength == 0)
		{
			Toast.makeText(this, "请输入您的联系方式！", Toast.LENGTH_LONG).show();
		} else if (contentLength > 500)
		{
			Toast.makeText(this, "内容为500字符以内！", Toast.LENGTH_LONG).show();
		} else if (emailsLength > 100)
		{
			Toast.makeText(this, "联系方式字符过长！", Toast.LENGTH_LONG).show();
		} else
		{
			valid = true;
		}
		return valid;
	} 
	 @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
		 {
			boolean result;

			// Back steps through the WebView history when wv is set and has a previous page.
			// Otherwise the default handling runs.
			if (keyCode == KeyEvent.KEYCODE_BACK && wv != null && wv.canGoBack())
			{
				wv.goBack();
				result = true;
			} else
			{

				result = super.onKeyDown(keyCode, event);

			}

			return result;
		}
}
