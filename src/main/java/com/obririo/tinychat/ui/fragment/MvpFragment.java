package com.obririo.tinychat.ui.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.arellomobile.mvp.MvpDelegate;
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
  public void Z() {
    super.Z();
    if (h().isFinishing()) {
      bindToolbar().d();
    } else {
      if (skipNextResume) {
        skipNextResume = false;
      } else {
        // Walks every ancestor; the delegate is called if this fragment or any parent returns true
        // from U.
        boolean anyParentVisible = false;
        Fragment parentFragment = z();
        while (!anyParentVisible && parentFragment != null) {
          anyParentVisible = parentFragment.U();
          parentFragment = parentFragment.z();
        }
        if (U() || anyParentVisible) {
          bindToolbar().d();
        }
      }
    }
  }

  @Override
  public void b0() {
    super.b0();
    bindToolbar().f();
    bindToolbar().e();
  }

  @Override
  public void c(Bundle savedInstanceState) {
    super.c(savedInstanceState);
    bindToolbar().a(savedInstanceState);
  }

  @Override
  public void e(Bundle outState) {
    super.e(outState);
    skipNextResume = true;
    bindToolbar().b(outState);
    bindToolbar().f();
  }

  @Override
  public void e0() {
    super.e0();
    skipNextResume = false;
    bindToolbar().b();
  }

  @Override
  public void f0() {
    super.f0();
    skipNextResume = false;
    bindToolbar().b();
  }

  @Override
  public void g0() {
    super.g0();
    bindToolbar().f();
  }
}
