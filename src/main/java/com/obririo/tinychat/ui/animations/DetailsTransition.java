/*
 * Groups a ChangeBounds and a ChangeTransform so that size, position and transform changes animate
 * at the same time.
 */
package com.obririo.tinychat.ui.animations;

import android.annotation.TargetApi;
import android.os.Build;
import android.transition.ChangeBounds;
import android.transition.ChangeTransform;
import android.transition.TransitionSet;

/**
 * Lollipop is the target because ChangeTransform is only available from that level.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DetailsTransition extends TransitionSet {

   public DetailsTransition() {
      setOrdering(ORDERING_TOGETHER);
      addTransition(new ChangeBounds()).
         addTransition(new ChangeTransform());
   }
}
