/*
 * Keeps the onboarding pages as a list of fragments for the pager. replaceFragmentsFrom cuts the
 * list back and appends one page, keeping fragmentCount equal to the list size for getCount.
 * saveState writes the count and each page's class name into the activity's bundle so restoreState
 * can rebuild the list before handing the pager state back to the base adapter.
 */
package com.qualeno.app.onboarding;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class OnboardingActivity$PushFragmentAdapter extends FragmentStatePagerAdapter {

	public OnboardingActivity$PushFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public final Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public final int getCount() {
		return fragmentCount;
	}

	public final void replaceFragmentsFrom(int index, Fragment newFragment) {
		// Example: pages [A, B, C] with index 1 drop B and C, then append F, giving [A, F] and
		// count 2; an index past the end removes nothing and F lands at the end.
		while(fragments.size() > index) {
			fragments.remove(index);
			fragmentCount -= 1;
		}
		fragments.add(newFragment);
		fragmentCount += 1;
		notifyDataSetChanged();
	}

	public final void saveState(Bundle outState) {
		outState.putInt(OnboardingActivity.COUNT_KEY, fragmentCount);
		for(int f = 0; f < fragmentCount; f++) {
			Fragment fragment = fragments.get(f);
			outState.putString((new StringBuilder()).append(OnboardingActivity.CLASS_KEY_PREFIX).append(f).toString(), fragment.getClass().getName());
		}
		outState.putParcelable(OnboardingActivity.FRAGMENTS_KEY, super.saveState());
	}

	public final void restoreState(Bundle savedInstanceState, Context context) {
		ClassLoader classLoader = context.getClassLoader();
		savedInstanceState.setClassLoader(context.getClassLoader());
		fragmentCount = savedInstanceState.getInt(OnboardingActivity.COUNT_KEY);
		// Pages are recreated by class name through their no-argument constructors and appended,
		// so the list must be empty beforehand.
		for(int f = 0; f < fragmentCount; f++) {
			String fragmentClassName = savedInstanceState.getString((new StringBuilder()).append(OnboardingActivity.CLASS_KEY_PREFIX).append(f).toString());
			Fragment fragment = Fragment.instantiate(context, fragmentClassName);
			fragments.add(fragment);
		}
		super.restoreState(savedInstanceState.getParcelable(OnboardingActivity.FRAGMENTS_KEY), classLoader);
		notifyDataSetChanged();
	}

	public List<Fragment> fragments = new ArrayList<>(4);
	public int fragmentCount;
}
