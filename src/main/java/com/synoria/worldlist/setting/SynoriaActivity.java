/*
 * Submits a participant's name, region and optional recommender, plus a device id from the
 * launching Intent, to the server on a worker thread. The submit click copies the three fields
 * into strings, validate() gates the send, proDialog() shows a spinner, and runnable packs
 * everything into a WorldActivityVo for addOneParticipantToServer. parseJson reads the JSON reply.
 * On "success" it notifies handler, opens MyAttendInfoActivity with the same strings and finishes
 * this screen. handler, bound to the main thread, cancels the spinner and toasts the result.
 */
package com.synoria.worldlist.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.synoria.Utils;
import com.synoria.my.chinese.R;
import com.synoria.worldlist.ServerConnection;
import com.synoria.worldlist.vo.WorldActivityVo;

import org.json.JSONException;
import org.json.JSONObject;

public class SynoriaActivity extends Activity  
{
	private Button returnButton;
	private EditText attendUserName;
	private EditText attendLocation;
	private EditText recommendUser;
	private String usernamestr;
	private String locationstr;
	private String recommendnamestr;
	private String deviceid;
	private Button btnsubmit;
	/**
	 * The endpoint is the shared Utils.serverHost prefix plus this action path, so changing the
	 * host in Utils also moves this request.
	 */
	private String urlstr=Utils.serverHost+"worldActivity!attendActivity";
	private ProgressDialog myProDialog;
	 /**
	  * Built during activity construction on the main thread, so handleMessage runs there. Both
	  * "exist" and "fail" land in the else branch and show the generic failure toast.
	  */
	 Handler handler = new Handler() {  
         @Override 
         public void handleMessage(Message msg) { 
                 super.handleMessage(msg);
                 Bundle b = msg.getData();               
                 myProDialog.cancel(); 
                 if(b.getString("itype").equals("success"))
                 {
                	 showtoast("提交成功"); 
                 }
                 else
                 {
                	 showtoast("提交失败"); 
                 }
         } 
	 };  
    Runnable runnable = new Runnable() {  
        @Override 
        public void run() {  
        	WorldActivityVo worldActivityVo = new WorldActivityVo();
        	worldActivityVo.setDeviceid(deviceid);
        	worldActivityVo.setLocation(locationstr);
        	worldActivityVo.setRecommendeduser(recommendnamestr);
        	worldActivityVo.setUsername(usernamestr);
        	addOneParticipantToServer(worldActivityVo);
        } 
   };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.synoria_activity);
		
		TextView myTitle=(TextView)findViewById(R.id.mytitle);
		myTitle.setText(R.string.AttendActivityTitle);
	
		btnsubmit=(Button)findViewById(R.id.attendTheActivity);
		attendUserName=(EditText)findViewById(R.id.attendUserName);
		attendLocation=(EditText)findViewById(R.id.attendLocation);
		recommendUser=(EditText)findViewById(R.id.recommendUser);
		Intent intent=getIntent();
		// deviceid comes only from the launching Intent and is sent unchanged. If the caller omits
		// the extra, getStringExtra returns null and null is sent.
		deviceid=intent.getStringExtra("deviceid");
		btnsubmit.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0)
			{
				usernamestr=attendUserName.getText().toString();
				locationstr=attendLocation.getText().toString();
				recommendnamestr=recommendUser.getText().toString();
				if(validate())
				{
					proDialog();//加载动画
					new Thread(runnable).start();//启动线程
				}
				
			}
			
		});
		returnButton=(Button)findViewById(R.id.erlinyoubackActivityButton);
		returnButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v)
			{
				SynoriaActivity.this.finish();
			}
		});
		
	}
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
	    /*
	     *数据量大小的判断
	     */
		public boolean validate()
		{
			boolean valid=false;//初始状态为false，控制提交的进行
			int usernamelength=attendUserName.getText().length();//获取用户名的输入长度
			int locationlength=attendLocation.getText().length();//获取所在区域的输入长度
			int recommenduserlength=recommendUser.getText().length();//获取推荐人的输入长度
			// Location is checked before name, so when both are empty only the region prompt
			// appears. The recommender may be left empty.
			if(usernamelength==0||locationlength==0||recommenduserlength<0)
			{
				if(locationlength==0)
				{
				    showtoast("请输入你所在区域");
				}
				else if(usernamelength==0)
				{
				    showtoast("请输入你的名字");
				}
			}
			else if(usernamelength>100||locationlength>100||(recommenduserlength>0 && recommenduserlength>100))
			{
				showtoast("您输入的字符太长");
			}
			else
			{
				valid=true;//如果上面的所有判断没有执行，那么valid=true，表示允许提交
			}
			return valid;
	
		}
		/*
		 * 客户端与服务器交互（提交参加活动的信息） 
		 * 
		 */
		
		 public void addOneParticipantToServer(WorldActivityVo worldActivityVo)
		 {
			 String  result=ServerConnection.connect(urlstr, worldActivityVo);//向服务器发送并接收结果
			 // A reply of exactly "fail" is treated as a transport failure and reported without
			 // parsing.
			 if(!result.equals("fail"))
				{
					parseJson(result);
				}else
				{
					Message msg = new Message();  
			    	Bundle b = new Bundle();
			    	b.putString("itype","fail");
			    	msg.setData(b); 
				    handler.sendMessage(msg);
				}
		 }
		 public void parseJson(String strJson)
		 {
			 try
			 {
				 JSONObject json = new JSONObject(strJson);
				 if(json.getString("itype").equals("success"))//如果服务器返回的类型为success，则提交成功
				 {
					 Message msg = new Message();     
					 Bundle b = new Bundle();
					 b.putString("itype",json.getString("itype"));
					 msg.setData(b);               
					 handler.sendMessage(msg);  
					 // The same three strings go to MyAttendInfoActivity under the keys it reads
					 // back. Because this activity finishes, pressing back on the summary does not
					 // return to the form.
					 Intent intent = new Intent();
					//设置参数名称和传递内容
					 intent.putExtra("username", usernamestr);
					 intent.putExtra("recommendeduser", recommendnamestr);
					 intent.putExtra("location", locationstr);
					 //设置要打开的界面
					 intent.setClass(SynoriaActivity.this, MyAttendInfoActivity.class);
					 //打开一个新的窗口
					 this.startActivity(intent);
					 //关闭当前窗口
					 this.finish();
	
				 }
				 else if(json.getString("itype").equals("exist"))
					 {
						 Message msg = new Message();     
						 Bundle b = new Bundle();
						 b.putString("itype",json.getString("itype"));
						 msg.setData(b);               
						 handler.sendMessage(msg);  
						Log.i("tag----->",json.getString("itype"));
					
					 }
			 	}catch (JSONException e) 
				{ 
					// 在后台线程中调用，需切回主线程
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// No message is sent to handler on this path, so the spinner is
							// cancelled here directly.
							myProDialog.cancel();
							showtoast("程序内部错误!");
						}
					});
				}
		 }
		 public void showtoast(String message) 
		 {
			 // Toast must be shown on the main thread. Every caller here (onClick, handler and
			 // runOnUiThread) runs there.
			 Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); 
		 }	

}
