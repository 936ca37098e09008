/*
 * Feeds a view pager the fragments and tab titles registered through addFragment, in the order
 * they were added.
 */
package com.ixvetra.master.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {

  private final List<Fragment> fragments = new ArrayList<>();
  private final List<String> titles = new ArrayList<>();


  public TabPagerAdapter(FragmentManager fm) {
    super(fm);
  }

  @Override
  public Fragment getItem(int position) {
    return fragments.get(position);
  }

  @Override
  public int getCount() {
    return fragments.size();
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return titles.get(position);
  }

  public void addFragment(Fragment fragment, String title) {
    // Both lists grow together, so the same position indexes a fragment and its title; this is the
    // only way entries are added.
    fragments.add(fragment);
    titles.add(title);
  }
}
