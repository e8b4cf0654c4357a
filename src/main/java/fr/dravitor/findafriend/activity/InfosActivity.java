/*
 * Runs the information screen: a scrolling page of collapsible explanation sections, a choice
 * between meters and miles, and a two-finger "rate" control. The unit choice is kept in the
 * default shared preferences under "metrics", and the page and action bar colour come from
 * "primary_color_bg_activity". initAttributes must run before any other method, because it looks
 * up every view, loads prefs and builds the gesture detector the others use. Touches on the
 * background go to a GestureDetector. Holding both rate circles at once starts a text-growing
 * animation, and when it ends it opens the app's store listing.
 */
package fr.dravitor.findafriend.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import fr.dravitor.findafriend.R;
import fr.dravitor.findafriend.utils.FontSizeScaleAnimation;
import fr.dravitor.findafriend.utils.GestureListener;
import fr.dravitor.findafriend.utils.PulseAnimation;

import java.util.Locale;

public class InfosActivity extends BaseActivity implements View.OnTouchListener, View.OnClickListener {
	
	/**
	 * Built at the end of initAttributes with a GestureListener over the background view; onTouch
	 * passes it the container's events.
	 */
	private GestureDetector gestureDetector;
	
	/** sections */
	private TextView objectif;
	private TextView findMyCar;
	private TextView aSavoir;
	private TextView rate;
	private LinearLayout rateInteraction;
	private TextView changeColor;
	private TextView miles;
	private LinearLayout milesForm;
	
	private View fond;
	private TextView milesButton, meterButton;
	private TextView iconMiles, iconMeter;
	
	private SharedPreferences prefs;
	private PulseAnimation pulseAnimation;
	private Animation rateAnimation;

	/**
	 * Tracks whether each rate circle is being held, from its ACTION_DOWN to its ACTION_UP; both
	 * true together means the two-finger gesture is active.
	 */
	private boolean circleLeftPressed = false;
	private boolean circleRightPressed = false;
	/**
	 * Read by the grow animation's end listener, so the store opens only if both circles are still
	 * held when the animation finishes.
	 */
	private boolean rateTouchComplete;

	private TextView rateButtonSelected;

	private TextView rateButtonTouch1, rateButtonTouch2;

	/**
	 * Each is true while its section is shown; every setVisibleSection method flips its flag
	 * together with the visibility.
	 */
	private boolean isObjectifSelected;
	private boolean isfindMyCarSelected;
	private boolean isChangeColorSelected;
	private boolean isASavoirSelected;
	private final boolean amazon  = false; 
	private boolean isMilesSelected;
	private boolean isRateSelected;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out); 
		setContentView(R.layout.activity_infos);
		initAttributes();
		changeBackgroundColor();
	}

	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out); 
	} 
	
	/**
	 * Fetches every view and registers this activity as both click and touch listener on the unit
	 * and rate buttons. It also collapses every section and sets the unit check marks from the
	 * saved preference.
	 */
	private void initAttributes() {
		// The true argument reapplies the defaults from R.xml.prefs, and only fills keys that have
		// no value yet.
		PreferenceManager.setDefaultValues(this, R.xml.prefs, true);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		fond = findViewById(R.id.activity_infos_container);
		fond.setOnTouchListener(this);
		meterButton = (TextView) findViewById(R.id.activity_infos_textView_button_km);
		milesButton = (TextView) findViewById(R.id.activity_infos_textView_button_miles);
		iconMeter = (TextView) findViewById(R.id.activity_infos_textView_km);
		iconMiles = (TextView) findViewById(R.id.activity_infos_textView_miles);
		findViewById(R.id.activity_infos_layout_button_km).setOnTouchListener(this);
		findViewById(R.id.activity_infos_layout_button_miles).setOnTouchListener(this);
		findViewById(R.id.activity_infos_layout_button_km).setOnClickListener(this);
		findViewById(R.id.activity_infos_layout_button_miles).setOnClickListener(this);
		rateButtonSelected =  (TextView) findViewById(R.id.activity_infos_textView_button_rate_selected);
		rateButtonTouch1 =  (TextView) findViewById(R.id.activity_infos_textView_button_rate_touch1);
		rateButtonTouch2 =  (TextView) findViewById(R.id.activity_infos_textView_button_rate_touch2);
		rateButtonTouch1.setOnClickListener(this);
		rateButtonTouch1.setOnTouchListener(this);
		rateButtonTouch2.setOnClickListener(this);
		rateButtonTouch2.setOnTouchListener(this);
		
		objectif = (TextView) findViewById(R.id.activity_infos_textView_explications_but);
		findMyCar = (TextView) findViewById(R.id.activity_infos_textView_explications_find_my_car);
		aSavoir = (TextView) findViewById(R.id.activity_infos_textView_explications_a_savoir);
		rate = (TextView) findViewById(R.id.activity_infos_textView_explications_rate);
		rateInteraction =  (LinearLayout) findViewById(R.id.activity_infos_layout_rate_interaction);
		changeColor= (TextView) findViewById(R.id.activity_infos_textView_explications_changer_fond);
		miles= (TextView) findViewById(R.id.activity_infos_textView_explications_miles);
		milesForm= (LinearLayout) findViewById(R.id.activity_infos_layout_form_miles);
		
		// Setting each flag to true and then toggling once hides every section, so the page opens
		// with all sections collapsed.
		isObjectifSelected = true;
		isASavoirSelected = true;
		isMilesSelected = true;
		isChangeColorSelected = true;
		isRateSelected = true;
		isfindMyCarSelected = true;
		
		setVisibleSectionFindMyCar();
		setVisibleSectionASavoir();
		setVisibleSectionChangeColor();
		setVisibleSectionMiles();
		setVisibleSectionObjectif();
		setVisibleSectionRate();
		
		findViewById(R.id.activity_infos_layout_but).setOnClickListener(this);
		 
		findViewById(R.id.activity_infos_layout_a_savoir).setOnClickListener(this);
		
		findViewById(R.id.activity_infos_layout_find_my_car).setOnClickListener(this);
		
		findViewById(R.id.activity_infos_layout_changer_fond).setOnClickListener(this);
		
		findViewById(R.id.activity_infos_layout_miles).setOnClickListener(this);
		
		findViewById(R.id.activity_infos_layout_rate).setOnClickListener(this);
		
		// Matches any default locale whose string contains "en", for example "en_US". Only those
		// users see the miles section; it is GONE for everyone else.
		if(Locale.getDefault().toString().contains("en")){
			findViewById(R.id.activity_infos_section_miles).setVisibility(View.VISIBLE);
			// Restores the saved unit: "meter" checks the km button and "miles" checks the miles
			// button. For any other value, including the "null" default, both keep their layout
			// text.
			if(prefs.getString("metrics", "null").equals("meter")){
				meterButton.setText(R.string.icon_font_check);
				milesButton.setText(R.string.icon_font_blank);
			}else if(prefs.getString("metrics", "null").equals("miles")){
				meterButton.setText(R.string.icon_font_blank);
				milesButton.setText(R.string.icon_font_check);
			}
		}else {
			findViewById(R.id.activity_infos_section_miles).setVisibility(View.GONE);
		}
		
		/** Init gesture detector */
		gestureDetector = new GestureDetector(this, new GestureListener(fond, prefs, getActionBar(),null, null, null));
	}
	
	/**
	 * Applies the saved primary colour to the page, and to the action bar on API 18 and up.
	 * Color.parseColor throws IllegalArgumentException if the stored string is not a valid colour.
	 */
	private void changeBackgroundColor() {
		fond.setBackgroundColor(Color.parseColor(getPrimaryColor()));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(getPrimaryColor())));
		}
	}

	private String getPrimaryColor() {
		return prefs.getString("primary_color_bg_activity", "#16a085");
	}

	/**
	 * Shrinks the rate text back after a finger lifts during the two-finger gesture. The flag is
	 * cleared before the grow animation is cleared, so the grow animation's end listener sees
	 * false and does not open the store.
	 */
	private void launchInverseAnimation() {
		rateTouchComplete = false;
		rateButtonSelected.clearAnimation();
		// The start size is the view's current text size minus 20, and the target value is 10.
		rateAnimation = new FontSizeScaleAnimation( rateButtonSelected, rateButtonSelected.getTextSize()-20, 10);
		rateAnimation.setFillAfter(true);
		rateAnimation.setDuration(1000);
		rateAnimation.reset();
		rateButtonSelected.startAnimation(rateAnimation);
	}
	
	/**
	 * Starts the grow animation (10 to 80) once both circles are held, and marks the gesture
	 * complete. The store is launched from onAnimationEnd, so it opens only if no finger lifted
	 * during the 1000 ms run.
	 */
	private void launchAnimation() {
		rateAnimation = new FontSizeScaleAnimation( rateButtonSelected, 10, 80);
		rateAnimation.reset();
		rateAnimation.setFillAfter(true);
		rateAnimation.setDuration(1000);
		rateTouchComplete = true;
		rateAnimation.setAnimationListener( new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// launchInverseAnimation sets this to false when a finger lifts early, which keeps
				// a cancelled gesture from opening the store.
				if(rateTouchComplete){
					Toast.makeText(
							InfosActivity.this,
							R.string.activity_infos_rate_toast,
							Toast.LENGTH_LONG).show();
					launchStore(getPackageName());
				}
			}
		});
		rateButtonSelected.clearAnimation();
		rateButtonSelected.startAnimation(rateAnimation);
	}
	
	/**
	 * Tries the market: URI first so a store app can handle it. If no activity can handle that
	 * URI, startActivity throws ActivityNotFoundException and the web listing URL is opened
	 * instead.
	 */
	private void launchStore(String appPackageName){
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
		}
	}

	@Override
	public void onClick(View v) {
		// Created for every click, but only the two unit cases write through it. commit() saves
		// synchronously before the check marks are next read in initAttributes.
		final SharedPreferences.Editor edit = prefs.edit();
		switch (v.getId()) {
		// Moves the check mark to the clicked unit and saves "meter" or "miles", the same values
		// initAttributes compares against.
		case R.id.activity_infos_layout_button_km:
			meterButton.setText(R.string.icon_font_check);
			milesButton.setText(R.string.icon_font_blank);
			edit.putString("metrics", "meter");
			edit.commit();
	    	break;
	    case R.id.activity_infos_layout_button_miles:
	    	meterButton.setText(R.string.icon_font_blank);
			milesButton.setText(R.string.icon_font_check);
			edit.putString("metrics", "miles");
			edit.commit();
	    	break;
	    // Each section header toggles its own section between shown and hidden.
	    case R.id.activity_infos_layout_but:
	    	setVisibleSectionObjectif();
	    	break;
	    case R.id.activity_infos_layout_a_savoir:
	    	setVisibleSectionASavoir();
	    	break;
	    case R.id.activity_infos_layout_changer_fond:
	    	setVisibleSectionChangeColor();
	    	break;
	    case R.id.activity_infos_layout_miles:
	    	setVisibleSectionMiles();
	    	break;
	    case R.id.activity_infos_layout_find_my_car:
	    	setVisibleSectionFindMyCar();
	    	break;
	    case R.id.activity_infos_layout_rate:
	    	setVisibleSectionRate();
	    	break;
		default:
			break; 
		}
	}
	
	/**
	 * Colours buttons on press and runs the two-finger rate gesture. It always returns false for
	 * the unit and rate buttons, so the View still handles the event and their click listeners
	 * fire. Container events only go to the gesture detector, and result stays false.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean result = false;
		if(v.getId() == R.id.activity_infos_container )
			gestureDetector.onTouchEvent(event);
		else if(v.getId() != R.id.activity_infos_layout_button_km  && v.getId() != R.id.activity_infos_layout_button_miles
					&& v.getId() != R.id.activity_infos_textView_button_rate_touch1
					&& v.getId() != R.id.activity_infos_textView_button_rate_touch2){
			// On release, restores every unit button to white, cancels any pulse hint and clears
			// both rate-held flags.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				iconMeter.setTextColor( Color.WHITE);
				meterButton.setTextColor( Color.WHITE);
				iconMiles.setTextColor( Color.WHITE);
				milesButton.setTextColor( Color.WHITE);
				if (pulseAnimation != null) {
					pulseAnimation.cancel();
				}
				if (circleLeftPressed) {
					circleLeftPressed = false;
				}
				if (circleRightPressed) {
					circleRightPressed = false;
				}
			}
			result = gestureDetector.onTouchEvent(event);
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			switch (v.getId()) {
			case R.id.activity_infos_layout_button_km:
				iconMeter.setTextColor( Color.DKGRAY);
				meterButton.setTextColor( Color.DKGRAY);
				break;
			case R.id.activity_infos_layout_button_miles:
				iconMiles.setTextColor( Color.DKGRAY);
				milesButton.setTextColor( Color.DKGRAY);
				break;
			// The left circle is now held. If the right one is already held, the grow animation
			// starts; otherwise a PulseAnimation on the other circle hints that it must be pressed
			// too.
			case R.id.activity_infos_textView_button_rate_touch1:
				circleLeftPressed = true;
				if(circleRightPressed){
					launchAnimation();
				}else{
					pulseAnimation = new PulseAnimation(rateButtonTouch2, 15, 35);
					pulseAnimation.reset(); 
					pulseAnimation.setFillAfter(true);
					pulseAnimation.setDuration(500);
					rateButtonTouch2.startAnimation(pulseAnimation);							
				}
				break;
			case R.id.activity_infos_textView_button_rate_touch2:
				circleRightPressed = true;
				if(circleLeftPressed){
					launchAnimation();
				}else{
					pulseAnimation = new PulseAnimation(rateButtonTouch1, 15, 35);
					pulseAnimation.reset(); 
					pulseAnimation.setFillAfter(true);
					pulseAnimation.setDuration(500);
					rateButtonTouch2.startAnimation(pulseAnimation);						
				}
				break;
			default:
				break;
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			switch (v.getId()) {
			case R.id.activity_infos_layout_button_km:
				iconMeter.setTextColor( Color.WHITE);
				meterButton.setTextColor( Color.WHITE);
				break;
			case R.id.activity_infos_layout_button_miles:
				iconMiles.setTextColor( Color.WHITE);
				milesButton.setTextColor( Color.WHITE);
				break;
			case R.id.activity_infos_textView_button_rate_touch1:
				if(circleLeftPressed && circleRightPressed){
					launchInverseAnimation();
				}else{
					pulseAnimation.cancel();
				}
				circleLeftPressed = false;
				break;
			case R.id.activity_infos_textView_button_rate_touch2:
				if(circleLeftPressed && circleRightPressed){
					launchInverseAnimation();
				}else{
					pulseAnimation.cancel();
				}
				circleRightPressed = false;
				break;
			default:
				// Any other view on release resets all unit button colours to white.
				iconMeter.setTextColor( Color.WHITE);
				meterButton.setTextColor( Color.WHITE);
				iconMiles.setTextColor( Color.WHITE);
				milesButton.setTextColor( Color.WHITE);
				break;
			}
		}

		return result;
	}
	

	
	/**
	 * Toggles the rate text and its two-circle control together. When it shows them, it scrolls
	 * the page to the bottom so the newly shown control is in view.
	 */
	private void setVisibleSectionRate() {
		if(isRateSelected){
	    	rate.setVisibility(View.GONE);
			rateInteraction.setVisibility(View.GONE);
	    	isRateSelected = false;
		}else {
			rate.setVisibility(View.VISIBLE);
			rateInteraction.setVisibility(View.VISIBLE);
			isRateSelected = true;
			// Posting delays the scroll until after the next layout pass, when the newly visible
			// views have their size; scrolling straight away would use the old content height.
			getScrollView().post(new Runnable()  {
		        public void run()  {
		        	getScrollView().fullScroll(View.FOCUS_DOWN);
		        }
		    });
		}
	}
	
	/**
	 * The page container is also the ScrollView, so the same view serves as both scroller and
	 * gesture surface.
	 */
	private ScrollView getScrollView() {
		return (ScrollView) findViewById(R.id.activity_infos_container);
	}
	/**
	 * Hides or shows the miles explanation and its unit form together.
	 */
	private void setVisibleSectionMiles() {
		if(isMilesSelected){
			miles.setVisibility(View.GONE);
			milesForm.setVisibility(View.GONE);
	    	isMilesSelected = false;
		}else {
			miles.setVisibility(View.VISIBLE);
			milesForm.setVisibility(View.VISIBLE);
			isMilesSelected = true;
		}
	}

	private void setVisibleSectionChangeColor() {
		if(isChangeColorSelected){
	    	changeColor.setVisibility(View.GONE);
	    	isChangeColorSelected = false;
		}else {
			changeColor.setVisibility(View.VISIBLE);
			isChangeColorSelected = true;
		}
	}

	private void setVisibleSectionFindMyCar() {
		if(isfindMyCarSelected){
	    	findMyCar.setVisibility(View.GONE);
	    	isfindMyCarSelected = false;
		}else {
			findMyCar.setVisibility(View.VISIBLE);
			isfindMyCarSelected = true;
		}
	}

	private void setVisibleSectionASavoir() {
		if(isASavoirSelected){
	    	aSavoir.setVisibility(View.GONE);
	    	isASavoirSelected = false;
		}else {
			aSavoir.setVisibility(View.VISIBLE);
			isASavoirSelected = true;
		}
	}

	private void setVisibleSectionObjectif() {
		if(isObjectifSelected){
	    	objectif.setVisibility(View.GONE);
	    	isObjectifSelected = false;
		}else {
			objectif.setVisibility(View.VISIBLE);
			isObjectifSelected = true;
		}
	}
}
