package com.ixvetra.master.adapter;

import androidx.fragment.app.d;
import androidx.fragment.app.j;
import androidx.fragment.app.n;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over parallel fragment and title lists, which addFragment keeps at the same index.
 */
public class TabPagerAdapter extends n {

  private final List<d> fragments = new ArrayList<>();
  private final List<String> titles = new ArrayList<>();


  public TabPagerAdapter(j fm) {
    super(fm);
  }

  @Override
  public d a(int position) {
    // Throws IndexOutOfBoundsException for a position that was never added.
    return fragments.get(position);
  }

  @Override
  public int b() {
    return fragments.size();
  }

  public void addFragment(d fragment, String title) {
    fragments.add(fragment);
    titles.add(title);
  }
}
