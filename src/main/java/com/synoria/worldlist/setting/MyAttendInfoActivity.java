/*
 * Shows the name, region and recommender passed in the launching Intent as plain text, with a
 * return button that closes the screen.
 */
package com.synoria.worldlist.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.synoria.my.chinese.R;

/**
 * Read-only summary of a submitted entry, filled from the extras set by SynoriaActivity.
 */
public class MyAttendInfoActivity extends Activity 
{

	private Button returnButton;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.synoria_activity_myattendinfo);
		
		TextView mytitle=(TextView)findViewById(R.id.mytitle);
		mytitle.setText(R.string.MyAttendedActivityTitle);
		Intent intent=getIntent();
		// These keys must match the ones SynoriaActivity.parseJson puts into the Intent, or the
		// views get no data.
		String username=intent.getStringExtra("username");
		String recommenduser=intent.getStringExtra("recommendeduser");
		String location=intent.getStringExtra("location");
		TextView itext1=(TextView) findViewById(R.id.text1);
		TextView itext2=(TextView) findViewById(R.id.text2);
		TextView itext3=(TextView) findViewById(R.id.text3);
		itext1.setText(username);
		itext2.setText(location);
		// An empty recommender, which SynoriaActivity's validation allows, is shown as "无" instead
		// of a blank line.
		itext3.setText(recommenduser.equals("")?"无":recommenduser);
		returnButton=(Button)findViewById(R.id.erlinyoubackActivityButton);
		returnButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v)
			{
				MyAttendInfoActivity.this.finish();
			}
		});
		
	}

}
