/*
 * Shows four guide pages in a ViewPager above a row of indicator dots, green for the current page
 * and gray for the rest. The pages are inflated once in onCreate, and the adapter reuses those
 * same View objects as its keys. A button with id imageButton1 on any page, or the back key, opens
 * MainActivity and finishes this activity.
 */
package com.synoria.worldlist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.synoria.my.chinese.R;

import java.util.ArrayList;

public class GuideActivity extends Activity
{
	private ViewPager viewPager;
	private ArrayList<View> pageViews;
	private ImageView imageView;
	private ImageView[] mImageViews;
	private ViewGroup main, points;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = getLayoutInflater();
		pageViews = new ArrayList<View>();
		pageViews.add(inflater.inflate(R.layout.guide_item1, null));
		pageViews.add(inflater.inflate(R.layout.guide_item2, null));
		pageViews.add(inflater.inflate(R.layout.guide_item3, null));
		pageViews.add(inflater.inflate(R.layout.guide_item4, null));

		// One dot per page, in page order, so a page index also indexes its dot.
		mImageViews = new ImageView[pageViews.size()];
		main = (ViewGroup) inflater.inflate(R.layout.guide, null);
		points = (ViewGroup) main.findViewById(R.id.guide_point_ll);
		viewPager = (ViewPager) main.findViewById(R.id.guide_viewpager);

		// Display the default point
		for (int i = 0; i < pageViews.size(); i++)
		{
			imageView = new ImageView(this);
			// Sizes are raw pixels, not density-independent units.
			imageView.setLayoutParams(new ViewGroup.LayoutParams(25, 25));
			imageView.setPadding(20, 0, 20, 0);
			mImageViews[i] = imageView;
			if (i == 0)
			{
				mImageViews[i].setBackgroundResource(R.drawable.green_point);
			} else
			{
				mImageViews[i].setBackgroundResource(R.drawable.gray_point);
			}

			points.addView(mImageViews[i]);
		}

		// The content view is set only after all dots have been added to the inflated layout.
		setContentView(main);
		viewPager.setAdapter(new GuidePageAdapter());
		viewPager.setOnPageChangeListener(new GuidePageChangeListener());
	}

	class GuidePageAdapter extends PagerAdapter
	{

		@Override
		public int getCount()
		{
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// instantiateItem returns the page view itself, so the key and the view are the same
			// object.
			return view == object;
		}

		@Override
		public int getItemPosition(Object object)
		{

			// Keeps the default, so pages are never treated as moved or removed after a data
			// change.
			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(View view, int position, Object object)
		{
			((ViewPager) view).removeView(pageViews.get(position));
		}

		@Override
		public Object instantiateItem(View view, int position)
		{
			// The same View instance is added each time its position is instantiated; destroyItem
			// removes it from the pager before it can be added again.
			View page = pageViews.get(position);
			ImageButton button = (ImageButton) page.findViewById(R.id.imageButton1);
			// Pages without the button get no listener and can only be left with the back key.
			if (null != button)
			{
				button.setOnClickListener(new ButtonListener());
			}

			((ViewPager) view).addView(page);
			return page;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader)
		{
		}

		@Override
		public Parcelable saveState()
		{
			// Returns null, so no page state survives a save and restore.
			return null;
		}

		@Override
		public void startUpdate(View container)
		{
		}

		@Override
		public void finishUpdate(View container)
		{
		}

	}

	class GuidePageChangeListener implements ViewPager.OnPageChangeListener
	{

		@Override
		public void onPageScrollStateChanged(int state)
		{
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
		}

		@Override
		public void onPageSelected(int selected)
		{
			for (int i = 0; i < mImageViews.length; i++)
			{
				// The selected dot is set green on every pass, and every other index is set gray.
				mImageViews[selected].setBackgroundResource(R.drawable.green_point);

				if (selected != i)
				{
					mImageViews[i].setBackgroundResource(R.drawable.gray_point);
				}
			}

		}

	}

	private void gotoNavigation()
	{
		Intent i = new Intent(this, MainActivity.class);
		startActivity(i);
		// Turns off the transition animation for the switch to MainActivity.
		overridePendingTransition(0, 0);
		// Finishing removes the guide from the back stack, so back from MainActivity does not
		// return here.
		GuideActivity.this.finish();

	}

	class ButtonListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			int id = v.getId();
			if (id == R.id.imageButton1)
			{
				gotoNavigation();
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		// Back leaves the guide the same way as the button, instead of just closing this activity.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			gotoNavigation();
			return true;
		} else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

}
