package com.obririo.tinychat.ui.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import moxy.MvpDelegate;
import com.obririo.tinychat.fragments.BaseFragment;

/**
 * Forwards its lifecycle calls to one MvpDelegate that bindToolbar creates on first use.
 */
public class MvpFragment extends BaseFragment {

  private MvpDelegate<? extends MvpFragment> mvpDelegate;

  public MvpDelegate bindToolbar() {
    if (mvpDelegate == null) {
      mvpDelegate = new MvpDelegate<>(this);
    }
    return mvpDelegate;
  }

  /**
   * Set when state is saved so the next Z skips the delegate call once; e0, f0 and that skip clear
   * it.
   */
  private boolean skipNextResume;

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (getActivity().isFinishing()) {
      bindToolbar().onDestroy();
    } else {
      if (skipNextResume) {
        skipNextResume = false;
      } else {
        // Walks every ancestor; the delegate is called if this fragment or any parent returns true
        // from U.
        boolean anyParentVisible = false;
        Fragment parentFragment = getParentFragment();
        while (!anyParentVisible && parentFragment != null) {
          anyParentVisible = parentFragment.isRemoving();
          parentFragment = parentFragment.getParentFragment();
        }
        if (isRemoving() || anyParentVisible) {
          bindToolbar().onDestroy();
        }
      }
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    bindToolbar().onDetach();
    bindToolbar().onDestroyView();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    bindToolbar().onCreate(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    skipNextResume = true;
    bindToolbar().onSaveInstanceState(outState);
    bindToolbar().onDetach();
  }

  @Override
  public void onResume() {
    super.onResume();
    skipNextResume = false;
    bindToolbar().onAttach();
  }

  @Override
  public void onStart() {
    super.onStart();
    skipNextResume = false;
    bindToolbar().onAttach();
  }

  @Override
  public void onStop() {
    super.onStop();
    bindToolbar().onDetach();
  }
}
