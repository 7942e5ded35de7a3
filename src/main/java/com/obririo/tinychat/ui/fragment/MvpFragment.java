package com.obririo.tinychat.ui.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import moxy.MvpDelegate;
import com.obririo.tinychat.fragments.BaseFragment;

/**
 * Forwards its lifecycle calls to one MvpDelegate that getMvpDelegate creates on first use.
 */
public class MvpFragment extends BaseFragment {

  private MvpDelegate<? extends MvpFragment> mvpDelegate;

  public MvpDelegate getMvpDelegate() {
    if (mvpDelegate == null) {
      mvpDelegate = new MvpDelegate<>(this);
    }
    return mvpDelegate;
  }

  /**
   * Set when state is saved so the next onDestroy skips the delegate call once; onResume, onStart
   * and that skip clear it.
   */
  private boolean stateSaved;

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (getActivity().isFinishing()) {
      getMvpDelegate().onDestroy();
    } else {
      if (stateSaved) {
        stateSaved = false;
      } else {
        // Walks every ancestor; the delegate is called if this fragment or any parent returns true
        // from isRemoving.
        boolean anyParentRemoving = false;
        Fragment parentFragment = getParentFragment();
        while (!anyParentRemoving && parentFragment != null) {
          anyParentRemoving = parentFragment.isRemoving();
          parentFragment = parentFragment.getParentFragment();
        }
        if (isRemoving() || anyParentRemoving) {
          getMvpDelegate().onDestroy();
        }
      }
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    getMvpDelegate().onDetach();
    getMvpDelegate().onDestroyView();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getMvpDelegate().onCreate(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    stateSaved = true;
    getMvpDelegate().onSaveInstanceState(outState);
    getMvpDelegate().onDetach();
  }

  @Override
  public void onResume() {
    super.onResume();
    stateSaved = false;
    getMvpDelegate().onAttach();
  }

  @Override
  public void onStart() {
    super.onStart();
    stateSaved = false;
    getMvpDelegate().onAttach();
  }

  @Override
  public void onStop() {
    super.onStop();
    getMvpDelegate().onDetach();
  }
}
