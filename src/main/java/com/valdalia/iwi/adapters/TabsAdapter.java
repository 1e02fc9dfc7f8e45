/*
 * Keeps an ordered list of tab descriptors in sync with both a ViewPager and an IwiBar tab bar.
 * The constructor makes this object the pager's adapter and page listener. Swiping the pager calls
 * onPageSelected, which selects the matching bar tab. Bar tab events go to that tab's fragment, if
 * it implements TabListener, and then to Home; selecting a tab also moves the pager. Fragments are
 * created on demand from each Wrapper's class name and arguments, and are found again by the tag
 * makeFragmentName builds.
 */
package com.valdalia.iwi.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;

import com.valdalia.iwi.activities.Home;
import com.valdalia.iwi.fragments.IMFragment;
import com.valdalia.iwi.util.IWILOG;
import com.valdalia.iwi.widgets.IwiBar;
import com.valdalia.iwi.widgets.IwiBar.Tab;
import com.valdalia.iwi.widgets.IwiBar.TabListener;

import java.util.ArrayList;

public class TabsAdapter extends ImprovedFragmentPagerAdapter implements OnPageChangeListener, TabListener {

    /**
     * Describes one tab: the fragment class to create and its arguments, which may be null.
     */
    public static class Wrapper {
        
        public final Class<?> cls;
        public final Bundle args;
        
        public Wrapper(Class<?> cls) {
            this(cls, (Bundle) null);
        }
        
        public Wrapper(Class<?> cls, Bundle args) {
            this.cls = cls;
            this.args = args;
        }
    }

    private static final String TAG = TabsAdapter.class.getSimpleName();

    private final Home mHome;

    private final IwiBar mIwiBar;

    private final ArrayList<Wrapper> mTabs = new ArrayList<Wrapper>();

    private final ViewPager mViewPager;

    public TabsAdapter(Home activity, IwiBar bar, ViewPager pager) {
        super(activity.getSupportFragmentManager());
        mHome = activity;
        mIwiBar = bar;
        mViewPager = pager;
        // Keeps two pages on each side of the current one alive instead of letting them be
        // destroyed.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(this);
        mViewPager.setOnPageChangeListener(this);
    }

    public void addTab(Wrapper wrapper) {
        addTab(wrapper, null);
    }

    /**
     * A null index appends; any other index inserts and shifts later tabs right, and ArrayList.add
     * throws if the index is greater than the size.
     */
    public void addTab(Wrapper wrapper, Integer index) {
        if(index == null) {
            mTabs.add(wrapper);
        } else {
            mTabs.add(index, wrapper);
        }
        notifyDataSetChanged();
       
		// Only an inserted tab is selected in the bar; appending leaves the current selection
		// alone.
		if (index != null) {
			mIwiBar.setSelectedNavigationItem(index);
		
		}
    }

    
    public Fragment getFragmentByPosition(int position) {
        String tag = makeFragmentName(mViewPager.getId(), position);
        // Returns null when the manager holds no fragment under that tag, e.g. a page not yet
        // created.
        return mHome.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Override
    public int getCount() {
        return mTabs.size();
    }

    @Override
    public Fragment getItem(int position) {
        return Fragment.instantiate(mHome, mTabs.get(position).cls.getName(), mTabs.get(position).args);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop the IMFragment once Home reports the chat tab is not
        // added; every other fragment keeps its position.
        if ((object instanceof IMFragment) && (!mHome.isTabChatAdded())) {
            return POSITION_NONE;
        }

        return POSITION_UNCHANGED; 
    }
    
    // return position of a tab tagged with this class
    public int getPosByClass(String cls) {
        // Linear scan that returns the first tab whose class name matches, or -1 if none does.
        int tabcount = mTabs.size();
        for (int i = 0; i < tabcount; i++) {
            if(cls.equals(mTabs.get(i).cls.getName())) {
                return i;
            }
        }
        return -1;
    }
    
    public boolean hasTab(String cls) {
        return getPosByClass(cls) >= 0;
    }

    @Override
    public String makeFragmentName(int viewId, int index) {
        // The tag is keyed on the hash of class name plus position, e.g. "com.x.Foo:1".hashCode(),
        // so moving a class to another index, or putting another class at the same index, yields a
        // different tag.
        return super.makeFragmentName(viewId, (mTabs.get(index).cls.getName() + ":" + index).hashCode());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {        
    }

    @Override
    public void onPageSelected(int position) {
        mIwiBar.setSelectedNavigationItem(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onTabReselected(Tab tab) {
        final int position = tab.getPosition();
        // The catch covers a missing fragment (null) and one that is not a TabListener
        // (ClassCastException); Home is notified either way.
        try{
        	((TabListener) getFragmentByPosition(position)).onTabReselected(tab);
        }catch(Exception e){
            IWILOG.w(TAG, "onTabReSelected fragment not found tab: " + tab.getPosition());
        }
        mHome.onTabReselected(tab);
    }

    @Override
    public void onTabSelected(Tab tab) {
        final int position = tab.getPosition();
        try{
        	((TabListener) getFragmentByPosition(position)).onTabSelected(tab);
        }catch(Exception e){
        	 IWILOG.w(TAG, "onTabSelected fragment not found tab: " + tab.getPosition());
        }
        // Moving the pager fires onPageSelected, which selects the same bar tab again.
        mViewPager.setCurrentItem(position);
        mHome.onTabSelected(tab);
    }

    @Override
    public void onTabUnselected(Tab tab) {
        final int position = tab.getPosition();
        try{
        
        	((TabListener) getFragmentByPosition(position)).onTabUnselected(tab);
        }catch(Exception e){
        	 IWILOG.w(TAG, "onTabUnselected fragment not found tab: " + tab.getPosition());
        }
        mHome.onTabUnselected(tab);
    }

    public void removeTab(int position) {
        // Later tabs shift left; the bar's selection is not changed here.
        mTabs.remove(position);
        notifyDataSetChanged();
    }
}
