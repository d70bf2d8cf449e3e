/*
 * Shows a two-tab screen, the referral code first and FragmentMyPoints second, in a
 * ViewPagerNonSwipeable with paging turned off so pages change through tab taps. An optional
 * boolean extra "referAndDeals" picks the starting tab; onCreate calls onNewIntent itself so the
 * launch intent is read before the tabs are built. The toolbar title follows the selected tab, and
 * the adapter keeps a reference to the first tab's fragment so back presses on that tab are routed
 * to it.
 */
package com.lorraren.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.lorraren.R;
import com.lorraren.myreward.FragmentMyPoints;
import com.lorraren.promotions.FragmentMyReferralCode;
import com.lorraren.utils.ViewPagerNonSwipeable;

public class ActivityReferAndDeals extends AppCompatActivity {
	private ViewPagerNonSwipeable viewPager;
	private FragmentMyReferralCode dealsFragment;
	private boolean openDealsTab;
	private Toolbar toolbar;
	private ActivityReferAndDeals activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_refer_deals);
		getWindow().setBackgroundDrawable(null);
		// Must run before setupTabs, which reads openDealsTab to choose the first page.
		onNewIntent(getIntent());
		// setupToolbar passes this to ContextCompat.getColor, so it has to be assigned first.
		activity = ActivityReferAndDeals.this;
		setupToolbar();
		setupTabs();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Without extras the flag keeps its previous value, false on a fresh instance; this
		// override does not call setIntent, so getIntent still returns the launch intent.
		Bundle extras = intent.getExtras();
		if (extras != null)
			openDealsTab = extras.getBoolean("referAndDeals", false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void setupToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);

		toolbar.setTitle(getString(R.string.menu_referral_code));
		toolbar.setTitleTextColor(ContextCompat.getColor(activity, android.R.color.white));
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
	}

	private void setupTabs() {
		TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
		viewPager = (ViewPagerNonSwipeable) findViewById(R.id.viewpager);
		viewPager.setPagingEnabled(false);
		TabLayout.Tab tab1 = tabLayout.newTab().setText(getString(R.string.menu_referral_code));
		TabLayout.Tab tab2 = tabLayout.newTab().setText(getString(R.string.label_deals_offers));
		tabLayout.addTab(tab1);
		tabLayout.addTab(tab2);

		// The count is the two tabs just added, so getItem only ever sees positions 0 and 1.
		DealsPagerAdapter adapter = new DealsPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
		viewPager.setAdapter(adapter);
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

		// The title is set here because onTabSelected is attached only below; smoothScroll false
		// jumps straight to the page.
		if (!openDealsTab) {
			viewPager.setCurrentItem(0, false);
			toolbar.setTitle(getString(R.string.menu_referral_code));
		} else {
			viewPager.setCurrentItem(1, false);
			toolbar.setTitle(getString(R.string.label_deals_offers));
		}

		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				viewPager.setCurrentItem(tab.getPosition());
				if (tab.getPosition() == 0)
					toolbar.setTitle(getString(R.string.menu_referral_code));
				else
					toolbar.setTitle(getString(R.string.label_deals_offers));
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});
	}

	@Override
	public void onBackPressed() {
		// On the second tab back leaves at once. On the first it leaves only if the referral
		// fragment's toggleQrView returns true; false, or no fragment yet, keeps the user here.
		if (viewPager.getCurrentItem() == 1 || (dealsFragment != null && dealsFragment.toggleQrView()))
			super.onBackPressed();
	}

	private class DealsPagerAdapter extends FragmentPagerAdapter {
		final int tabCount;

		private DealsPagerAdapter(FragmentManager fm, int tabCount) {
			super(fm);
			this.tabCount = tabCount;
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0:
					// Remembered for onBackPressed.
					dealsFragment = new FragmentMyReferralCode();
					return dealsFragment;
				case 1:
					return new FragmentMyPoints();
				default:
					return null;
			}
		}

		/**
		 * FragmentPagerAdapter calls getItem only when the fragment manager holds no fragment for
		 * a position; after recreation the restored fragment comes back through here, so position
		 * 0 is captured again to keep dealsFragment pointing at the live instance.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object item = super.instantiateItem(container, position);
			if (position == 0)
				dealsFragment = (FragmentMyReferralCode) item;
			return item;
		}

		@Override
		public int getCount() {
			return tabCount;
		}
	}

}
