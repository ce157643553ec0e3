/*
 * An activity that shows quiz instructions before the quiz. onCreate sets the layout and gives the
 * action bar an up arrow and an INSTRUCTIONS title drawn through a font span. It then loads a
 * second font for the body text and calls init to wire the views. Agreeing opens ViewQuizHome and
 * finishes this screen, so going back from the quiz does not return here.
 */
package com.my.onlinevarsity.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.my.onlinevarsity.R;
import com.my.onlinevarsity.TypefaceSpan;
import com.my.onlinevarsity.Utility.AppLog;
import com.my.onlinevarsity.ViewQuizHome;
import com.my.onlinevarsity.database.DBAdapter;
import com.my.onlinevarsity.others.MyFunctions;

public class Fragment_Quiz extends AppCompatActivity {

    private static final String TAG="Fragment_Quiz";
	private Activity activity;
	private MyFunctions mf;
	private DBAdapter dba;
	private Button btnAgree;
	private TextView tvBody;
	private Typeface type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_quiz_instruction);
		AppLog.d(TAG,"onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");

		activity = this;

		SpannableString s = new SpannableString("INSTRUCTIONS");
		// The span covers the whole title, from 0 to its length.
		s.setSpan(new TypefaceSpan(this, "AldotheApache.ttf"), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(s);
		// DISPLAY_HOME_AS_UP keeps the up arrow shown, and the home case in onOptionsItemSelected
		// handles its clicks.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
		
		// Loaded before init, because init applies it to the body text.
		type = Typeface.createFromAsset(getAssets(), "fonts/CarterOne.ttf");
		
		init();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow just closes this screen and reports the item as handled; other items get
		// the default handling.
		case android.R.id.home:
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}	

	public void init() {
		tvBody = findViewById(R.id.ins_body);
		tvBody.setTypeface(type);

        btnAgree = findViewById(R.id.accept_btn);
        btnAgree.setOnClickListener(v -> {
			startActivity(new Intent(activity, ViewQuizHome.class));
			finish();
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
