/*
 * Shows a help screen of four full-page images that the user swipes through. onCreate sets a
 * custom title bar, builds the four ImageViews in order and hands the list to
 * HelpViewPagesAdapter. The ViewPager then asks the adapter to attach and detach those same views
 * as pages come into and go out of range.
 */
package com.talmevio.chapter6.bluetooth;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class HelpView extends Activity {
	/**
	 * Holds the four page views built once in onCreate. The adapter attaches and detaches these
	 * same instances and never creates new ones.
	 */
	private List<ImageView> mImageViewArray = null;
	private LinearLayout container = null;
	private HorizontalScrollView mScrollView = null;

	int Page = 0;
	ViewPager mPageView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 設定使用自訂的TitleBar
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// 設定Activity的UI Layout xml文件
		setContentView(R.layout.info);
		// 設定TitleBar build元件並且註冊使用
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.activity_test_title_bar);

		// 設定TitleBar名稱
		TextView mTitleBarText = (TextView) findViewById(R.id.titleitem);
		mTitleBarText.setText("Information");

		// 準備多張圖片檔案,以準備顯示在ViewPager
		mImageViewArray = new ArrayList<ImageView>();

		mPageView = (ViewPager) findViewById(R.id.vPager);

		// Each page is one image drawn at 90% of its size in both directions, centred, with its
		// aspect ratio kept. Pages appear in the order they are added to the list.
		ImageView img = new ImageView(this);
		img.setImageResource(R.drawable.info_1);
		img.setScaleX(0.9f);
		img.setScaleY(0.9f);
		img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mImageViewArray.add(img);
		// 同上
		ImageView img1 = new ImageView(this);
		img1.setImageResource(R.drawable.info_2);
		img1.setScaleX(0.9f);
		img1.setScaleY(0.9f);
		img1.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mImageViewArray.add(img1);
		// 同上
		ImageView img2 = new ImageView(this);
		img2.setImageResource(R.drawable.info_3);
		img2.setScaleX(0.9f);
		img2.setScaleY(0.9f);
		img2.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mImageViewArray.add(img2);
		// 同上
		ImageView img3 = new ImageView(this);
		img3.setImageResource(R.drawable.info_4);
		img3.setScaleX(0.9f);
		img3.setScaleY(0.9f);
		img3.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mImageViewArray.add(img3);

		// getCount then reports 4, the number of views added above.
		mPageView.setAdapter(new HelpViewPagesAdapter(mImageViewArray));

		// All three callbacks are empty, so page changes have no effect beyond the swipe itself.
		mPageView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	// 定义ViewPage适配器
	class HelpViewPagesAdapter extends PagerAdapter {
		private final List<ImageView> mViewList;

		// 定义构造方法，主要是为了接收一个集合参数
		public HelpViewPagesAdapter(List<ImageView> viewList) {
			mViewList = viewList;
		}

		// 获取当前view的数量
		@Override
		public int getCount() {
			return mViewList.size();
		}

		// 判断view是否相等
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the page key, so an identity comparison
			// is enough to match a key to its view.
			return view == object;
		}

		// 当view被创建时调用，其中container参数是viewpage对象，而对于这个viewpage对象我们只需要调用
		// addView方法即可，其他的参数我们可以不管
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Adds the prebuilt view for this position. Returning that same view lets
			// isViewFromObject and destroyItem work with one object.
			container.addView(mViewList.get(position), 0);
			return mViewList.get(position);
		}

		// 当view被销毁是调用，同样的我们只需要调用removeView即可
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view from the pager but keeps it in mViewList, so it can be attached
			// again when the user swipes back.
			container.removeView(mViewList.get(position));
		}
	}

}
