/*
 * Lets a ViewPager page through a fixed list of prebuilt views, adding each view to the pager when
 * it is needed and removing it when it leaves.
 */
package dravonix.com.ycanreaderfilemanage.importfile;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * ViewPager的页面适配器，每页是列表中的一个View
 */
public class ViewPagerAdapter extends PagerAdapter {
	private List<View> listViews;

	public ViewPagerAdapter(List<View> listViews) {
		this.listViews = listViews;
	}

	@Override
	public int getCount() {
		return listViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The view itself is the key that instantiateItem returns, so a match is decided by
		// identity.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = listViews.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
