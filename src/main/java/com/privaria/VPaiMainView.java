/*
 * Builds and runs the app's main screen: a three-page swiping pager (camera control, gallery,
 * cloud) with matching tab views, and passes activity lifecycle, menu, key, back and result events
 * to those pages. The camera page is created at once in the constructor, while the cloud and
 * gallery pages are built by setupDelay on short handler delays and slotted into the shared pages
 * array through addPage, which makes the adapter re-query. Page-change events deactivate the old
 * page, activate the new one, and restyle the action bar. onActivityDestroy tears down the shared
 * managers once, and the quit dialog from onBackPressed ends the process.
 */
package com.privaria;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jwd.renkforce.R;
import com.peltanex.tunnel.UsbService;
import com.privaria.camera.CameraControlView;
import com.privaria.camera.RemoteCameraConnectManager;
import com.privaria.cloud.CloudView;
import com.privaria.device.VPaiDevice;
import com.privaria.gallery.GalleryContainer;
import com.privaria.util.APPChannelManager;
import com.privaria.util.HttpDownloadManager;
import com.privaria.util.HttpRequestManager;
import com.privaria.util.OTGSupportPhoneManager;
import com.privaria.util.OnlineUpgradeManager;
import com.privaria.util.Util;
import com.privaria.widget.IPagerView;
import com.privaria.widget.TabPageView;
import com.privaria.widget.VPaiDialog;
import com.privaria.widget.VPaiViewPager;

public class VPaiMainView implements View.OnClickListener {

	private Activity activity;

	/**
	 * Indexed as 0 camera, 1 gallery, 2 cloud; a slot stays null until its page is added, and
	 * every dispatch below checks for that null.
	 */
	private IPagerView[] pages;

	private TabPageView[] tabViews;
	private VPaiViewPager viewPager;
	private int[] titleIds;
	private ViewPagerAdapter adapter;

	/**
	 * Page that last received onActivate; onPageSelected swaps it and onCreateOptionsMenu builds
	 * the menu from it.
	 */
	private IPagerView currentPage;
	/**
	 * Counts pages placed into pages: once for the camera page in initViews and once per addPage
	 * call.
	 */
	private int addedCount;
	private LayoutInflater inflater;
	private CameraControlView cameraView;
	private View galleryView;
	private View naviBar;
	/**
	 * Makes onActivityDestroy run its teardown once, so a second call, such as the one after the
	 * quit dialog's own call, does nothing.
	 */
	private boolean destroyed = false;
	public GalleryContainer mGallery;
	public VPaiDevice mCurVPaiDevice = null;
	public boolean hasSDCard = false;
	/**
	 * 0 for the local gallery and 1 for the OSS gallery, written by the gallery tab's touch and
	 * checked-change listeners.
	 */
	public int mShowItem = 0;
	public VPaiMainView(Context context) {
		activity = (Activity) context;
		initViews();
	}

	/**
	 * Ignores the passed inflater and uses the activity's; a current page that is not yet
	 * initialized adds no items at all.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
		if (currentPage != null) {
			if (currentPage.mInitialized) {
				currentPage.onCreateOptionsMenu(activity.getMenuInflater(), menu);
			}
		} else {
			activity.getMenuInflater().inflate(R.menu.camera_control_view, menu);
		}
		return true;
	}

	/**
	 * Items, the back key and results go to the page showing, the camera page before any tab was
	 * selected.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		IPagerView page = pages[viewPager.getCurrentItem()];
		if (page != null && page.mInitialized) {
			return page.onOptionsItemSelected(item);
		}
		return false;
	}

	/**
	 * Pause reaches every initialized page, while onAcitvityResume below reaches only the page
	 * showing.
	 */
	public void onActivityPause() {
		for (IPagerView page : pages) {
			if (page != null && page.mInitialized) {
				page.onActivityPause();
			}
		}
	}

	public void onAcitvityResume() {
		int currentIndex = viewPager.getCurrentItem();
		IPagerView page = pages[currentIndex];
		if (page != null && page.mInitialized) {
			page.onAcitvityResume();
		}
	}

	public void onActivityDestroy() {
		if (!destroyed) {
			destroyed = true;
			for (IPagerView page : pages) {
				if (page != null && page.mInitialized) {
					page.onActivityDestroy();
				}
			}
			// Shut down only after every page has had its own destroy call, since pages may still
			// use these managers while tearing down.
			OnlineUpgradeManager.destory();
			HttpRequestManager.destory();
			HttpDownloadManager.destory();
			RemoteCameraConnectManager.destory();
		}
	}

	public void onActivityStart() {
		for (IPagerView page : pages) {
			if (page != null && page.mInitialized) {
				page.onActivityStart();
			}
		}
		mShowItem = 0;
	}

	public void onActivityStop() {
		for (IPagerView page : pages) {
			if (page != null && page.mInitialized) {
				page.onActivityStop();
			}
		}
		mShowItem = 0;
	}

	/**
	 * Always returns false; when the page does not handle back, a quit dialog is shown instead of
	 * the default back action.
	 */
	public boolean onBackPressed() {
		boolean handled = false;
		IPagerView page = pages[viewPager.getCurrentItem()];
		if (page != null) {
			handled = page.onBackPressed();
		}
		if (!handled) {
			VPaiDialog.Builder builder = new VPaiDialog.Builder(activity);
			builder.setTitle(R.string.quit_title);
			builder.setMessage(activity.getResources().getString(R.string.quit_message, activity.getResources().getString(R.string.app_name)));
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					// Runs the full teardown and stops the USB service before killing its own
					// process, because killProcess ends everything after it.
					dialog.dismiss();
					onActivityDestroy();
					activity.finish();
					UsbService.stop();
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(0);
				}
			});
			builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
		return false;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		IPagerView page = pages[viewPager.getCurrentItem()];
		if (page != null && page.mInitialized) {
			page.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		// Tab view ids map to pager indexes 0, 1 and 2 in the same order initViews stores them in
		// tabViews.
		switch (v.getId()) {
		case R.id.camera_preview:
			setCurrentItem(0);
			break;
		case R.id.my_gallery:
			setCurrentItem(1);
			break;
		case R.id.cloud:
			setCurrentItem(2);
			break;
		default:
			break;
		}

	}

	/**
	 * An index whose page is not yet added is ignored, so tapping the gallery tab before
	 * setupGallery has run leaves the pager where it is.
	 */
	public void setCurrentItem(int index) {
		if (index >= 0 && index < pages.length && pages[index] != null) {
			viewPager.setCurrentItem(index, true);
		}
	}

	/**
	 * Precondition: the slot is empty and the adapter exists; notifyDataSetChanged makes the pager
	 * ask getItemPosition again, and the null it got earlier from instantiateItem yields
	 * POSITION_NONE, so the new page is instantiated.
	 */
	private void addPage(int index, IPagerView page) {
		addedCount++;
		pages[index] = page;
		adapter.notifyDataSetChanged();
		// Pushes content below the status bar by raising only the top padding, keeping the page's
		// other three paddings.
		page.setPadding(page.getPaddingLeft(), VPaiApplication.statusBarHeight, page.getPaddingRight(), page.getPaddingBottom());
	}

	private void initViews() {
		// Creates the request manager before any page exists, because the pages set up later may
		// issue requests through it.
		HttpRequestManager.create();
		pages = new IPagerView[3];
		tabViews = new TabPageView[3];
		titleIds = new int[3];
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		naviBar = activity.findViewById(R.id.navi_bar);
		OTGSupportPhoneManager.create(activity);
		RemoteCameraConnectManager.create(activity);
		// Handler is bound to the calling thread's looper, so the version check runs there about
		// one second after startup, and only when APPChannelManager does not report the Google
		// Play channel.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (!APPChannelManager.isGooglePlayChannel(activity)) {
					OnlineUpgradeManager.create(activity);
					OnlineUpgradeManager.instance().checkVersion(false, false);
				}

			}
		}, 1000);

		tabViews[0] = (TabPageView) activity.findViewById(R.id.camera_preview);
		tabViews[1] = (TabPageView) activity.findViewById(R.id.my_gallery);
		tabViews[2] = (TabPageView) activity.findViewById(R.id.cloud);

		titleIds[0] = R.string.tab_camera_preview;
		titleIds[1] = R.string.tab_my_gallery;
		titleIds[2] = R.string.tab_cloud;

		for (TabPageView tabView : tabViews) {
			tabView.setOnClickListener(this);
		}
		// setup camera view
		cameraView = new CameraControlView(activity);
		cameraView.init(VPaiMainView.this, activity);
		// The camera page is shifted by the status bar height with setY, unlike later pages, which
		// get top padding in addPage.
		cameraView.setY(VPaiApplication.statusBarHeight);
		addedCount++;
		pages[0] = cameraView;
		// setup view pager ...
		viewPager = (VPaiViewPager) activity.findViewById(R.id.viewpager);
		// A limit of 2 around any of the three positions keeps every added page attached, so
		// swiping never destroys and rebuilds one.
		viewPager.setOffscreenPageLimit(2);
		adapter = new ViewPagerAdapter();
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(pageChangeListener);
		viewPager.setCurrentItem(0);
		// The pager is at item 0 already, so no page-selected event comes: the camera page is the
		// current one from here, activated by the activity's resume.
		currentPage = cameraView;
		tabViews[0].setTabSelect(true);
	}

	public void initNetworkListener() {
		cameraView.initNetworkListener();
	}

	/**
	 * Must be called on a looper thread; cloud is scheduled at 10 ms and gallery at 100 ms, so the
	 * cloud page normally lands first.
	 */
	public void setupDelay() {
		cameraView.setupDelay();
		setupCloud();
		setupGallery();
	}

	private void setupGallery() {
		Handler h = new Handler();
		h.postDelayed(new Runnable() {

			@Override
			public void run() {
				Util.debugTimeUP("VPai_VPaiMainView", "##  setupGallery     ->");
				galleryView = inflater.inflate(R.layout.photo_list_tab, null);
				if (!AppFlags.supportOssGallery) {
					RadioButton bt = (RadioButton) galleryView.findViewById(R.id.gallery_oss);
					bt.setVisibility(View.GONE);
				}
				final RadioGroup group = (RadioGroup) galleryView.findViewById(R.id.gallery_tab);
				final TextView galleryChoose = (TextView) galleryView.findViewById(R.id.gallery_choose);
				galleryChoose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mGallery != null) {
							// The gallery's handler receives a null item and returns whether
							// everything is now selected, which flips the label between unselect
							// and select.
							boolean selectAll = mGallery.onOptionsItemSelected(null);
							galleryChoose.setText(selectAll ? R.string.menu_unselect : R.string.menu_select);
						}
					}
				});
				// Consumes every touch so the radio buttons never handle it themselves; on release
				// the left half picks local and the right half OSS, e.g. width 400: x=150 gives
				// local, x=250 gives OSS.
				group.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							if (event.getX() <= v.getWidth() / 2) {
								group.check(R.id.gallery_local);
								mShowItem = 0;
							} else {
								group.check(R.id.gallery_oss);
								mShowItem = 1;
							}
						}
						return true;
					}
				});

				group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup groups, int checkId) {
						switch (checkId) {
						case R.id.gallery_local:
							mShowItem = 0;
							if (mGallery != null) {
								mGallery.showLocalGallery();
							}
							break;
						// Copies the camera page's current device and records whether it has an SD
						// card before the OSS gallery is shown; with no device the flag is false.
						case R.id.gallery_oss:
							mShowItem = 1;
							if (cameraView != null) {
								mCurVPaiDevice = cameraView.mCurVPaiDevice;
							}
							if (mCurVPaiDevice != null) {
								hasSDCard = mCurVPaiDevice.hasSDCard();
							} else {
								hasSDCard = false;
							}
							if (mGallery != null) {
								mGallery.showOssGallery();
							}
							break;
						default:
							break;
						}
					}
				});
				// Runs before mGallery exists, so the listener only sets mShowItem here; the local
				// gallery is shown explicitly once the container is built.
				group.check(R.id.gallery_local);
				mGallery = new GalleryContainer(activity);
				mGallery.initView();
				mGallery.setParentView(VPaiMainView.this);
				mGallery.initData();
				mGallery.showLocalGallery();
				mGallery.setControlGalleryChooseUI(galleryChoose);
				addPage(1, mGallery);
				Util.debugTimeUP("VPai_VPaiMainView", "##  setupGallery     <-");
			}
		}, 100);

	}

	private void setupCloud() {
		Handler h = new Handler();
		h.postDelayed(new Runnable() {

			@Override
			public void run() {
				Util.debugTimeUP("VPai_VPaiMainView", "##  setupCloudView   ->");
				final CloudView cloudView = new CloudView(activity);
				cloudView.initViews();
				cloudView.init(activity);
				addPage(2, cloudView);
				Util.debugTimeUP("VPai_VPaiMainView", "##  setupCloudView   <-");
			}
		}, 10);
	}

	public void setNaviBarVisibility(int visibility) {
		if (naviBar != null) {
			naviBar.setVisibility(visibility);
		}
	}

	/**
	 * Fills location with the centre of the gallery tab on screen, e.g. a 200x120 tab at (300,
	 * 1800) gives (400, 1860).
	 */
	public void getGalleryLocationOnScreen(int[] location) {
		TabPageView tabView = tabViews[1];
		tabView.getLocationOnScreen(location);
		location[0] += tabView.getWidth() / 2;
		location[1] += tabView.getHeight() / 2;
		Log.d("VPai_VPaiMainView", "getGalleryLocationOnScreen() location[0]=" + location[0] + ",location[1]=" + location[1]);
	}
	public void onScreenEvent(boolean screenOn) {
		if (cameraView != null) {
			cameraView.onScreenEvent(screenOn);
		}
	}
	
	
	
	/**
	 * Keys go only to the camera page, whichever page is showing; with no camera view the key is
	 * left unhandled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (cameraView != null) {
			return cameraView.onKeyDown(keyCode, event);
		}
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (cameraView != null) {
			return cameraView.onKeyUp(keyCode, event);
		}
		return false;
	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		// Selecting an index whose page is still null changes nothing: the old page stays active
		// and tabs and action bar stay as they were.
		@Override
		public void onPageSelected(int position) {
			IPagerView selectedPage = pages[position];
			if (selectedPage != null) {
				if (currentPage != null && currentPage.mInitialized) {
					currentPage.onDeactivate();
				}

				currentPage = pages[position];

				if (currentPage.mInitialized) {
					currentPage.onActivate();
				}

				for (int i = 0; i < tabViews.length; i++) {
					tabViews[i].setTabSelect(i == position);
				}
				ActionBar actionBar = activity.getActionBar();
				if (actionBar != null) {
					View customView;
					// Position 0 only swaps the background and leaves whatever custom view was set
					// earlier; other positions get the gallery radio header or a centred white
					// title built from titleIds.
					if (position == 0) {
						actionBar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.action_bar_preview));
					} else {
						if (position == 1 && AppFlags.supportOssGallery) {
							customView = galleryView;
						} else {
							TextView textView = new TextView(activity);
							customView = textView;
							textView.setText(titleIds[position]);
							textView.setTextColor(Color.WHITE);
							textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.title_size));
							textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
						}
						actionBar.setCustomView(customView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
						actionBar.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.action_bar));
					}
					// Rebuilding the options menu makes onCreateOptionsMenu run again for the
					// newly current page.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						activity.invalidateOptionsMenu();
					}
				}
			}
		}
	};

	private class ViewPagerAdapter extends PagerAdapter {

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getCount() {
			return pages.length;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			// Removes the view stored in pages rather than the passed object; with all pages kept
			// attached this is seldom reached.
			container.removeView(pages[position]);
		}

		@Override
		public int getItemPosition(Object object) {
			// Null comes back from instantiateItem for a slot not yet filled; POSITION_NONE makes
			// the pager retry it after addPage, while real pages keep the default unchanged
			// position.
			if (object == null)
				return POSITION_NONE;
			return super.getItemPosition(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			IPagerView page = pages[position];
			if (page != null) {
				// Appends when the container has fewer children than the position, e.g. cloud at 2
				// arriving while only the camera page is attached, otherwise inserts at that
				// index.
				if (position >= container.getChildCount()) {
					container.addView(page);
				} else {
					container.addView(page, position);
				}
			}
			return page;
		}
	}
}
