/*
 * Tracks and performs fragment navigation inside one activity. Its own ordered list of shown
 * fragments decides the container, the animations and what going back shows, and each change is
 * applied as a FragmentManager transaction. It also listens to the manager's back stack, diffs
 * entry ids on each change and raises added and removed events through getEvent().
 * showWithTransition and popBackStack do nothing while the manager's state is saved.
 */
package com.obririo.tinychat.bll;

import air.com.tinychat.mobile.R;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.transition.Fade;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obririo.tinychat.dal.RoomEntity;
import com.obririo.tinychat.fragments.ChatCategoriesFragment;
import com.obririo.tinychat.fragments.ChatRoomFragment;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.Event;
import com.obririo.tinychat.ui.Dialogs;
import com.obririo.tinychat.ui.animations.DetailsTransition;
import com.obririo.tinychat.ui.animations.TransitionElement;
import com.obririo.tinychat.ui.fragment.signin.SignInMenuFragment;
import com.obririo.tinychat.ui.fragment.signin.SignUpSocialFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class Router implements FragmentManager.OnBackStackChangedListener{

    private Context context;
    private FragmentManager fragmentManager;
    /**
     * Back-stack entry ids from the last check, in manager order; onBackStackChanged diffs against
     * this.
     */
    private List<Integer> backStackIds = new ArrayList<>();
    private final Event.Source eventSource = new Event.Source();
    /**
     * Fragments shown through this router, oldest first; only the router edits it, and it is not
     * rebuilt from the manager.
     */
    private LinkedList<Fragment> fragmentStack = new LinkedList<>();

    public Router(Activity context, FragmentManager fragmentManager) {
        this.context = context;
        setFragmentManager(fragmentManager);
    }

    /**
     * Matches the exact class, so subclasses are kept. No transaction is made; only the tracking
     * list changes.
     */
    private void removeFragmentsOfClass(Class<? extends Fragment> fragmentClass) {
        Iterator<Fragment> iterator = fragmentStack.descendingIterator();
        while (iterator.hasNext()) {
            Fragment frg = iterator.next();
            if (frg.getClass() == fragmentClass) {
                iterator.remove();
            }
        }
    }
    private boolean hasChatRoomInStack() {
        for (Fragment frg:fragmentStack) {
            if (frg instanceof  ChatRoomFragment) return true;
        }
        return false;
    }

    public static  class BackStackChangedEventArg {
        public int type;
        public int id;

        public BackStackChangedEventArg(int type, int id) {
            this.type = type;
            this.id = id;
        }
    }
    /**
     * The entered room name becomes a RoomEntity of TYPE_UNKNOWN, opened as a new chat room
     * fragment.
     */
    public void showCreateRoomDialog() {
        (new Dialogs(context)).showEnterRoomDialog((room) -> {
            RoomEntity en = new RoomEntity();
            en.room = room;
            en.type = RoomEntity.TYPE_UNKNOWN;
            showChatRoom(ChatRoomFragment.newInstance(en));
        });
    }

    public Fragment getFragment(Class<? extends Fragment> cl){
        return findFragmentInStack(cl);
    }

    /**
     * Searches newest to oldest and returns the most recent fragment of exactly class cl, or null.
     */
    private Fragment findFragmentInStack(Class<? extends Fragment> cl){
        Iterator<Fragment> i = fragmentStack.descendingIterator();
        while (i.hasNext()) {
            Fragment frg = i.next();
            if (frg.getClass() == cl) return frg;
        }
        return null;
    }

    public interface IBackStackIdSetter {
        void setBackStackId(int id);
    }

    public Event getEvent() {
        return eventSource.event;
    }

    public int replaceTop(Fragment fragment) {
        return popAndShow(fragment, 1);
    }
    /**
     * Moves the listener from any previous manager to the new one and seeds backStackIds with the
     * current entries, so the first onBackStackChanged reports only real changes.
     */
    private void setFragmentManager(FragmentManager fragmentManager) {
        if (this.fragmentManager != null) {
            this.fragmentManager.removeOnBackStackChangedListener(this);
        }
        this.fragmentManager = fragmentManager;
        if (this.fragmentManager != null) {
            this.fragmentManager.addOnBackStackChangedListener(this);
            backStackIds.clear();
            int sz = this.fragmentManager.getBackStackEntryCount();
            for (int i = 0; i < sz; i++) {
                backStackIds.add(fragmentManager.getBackStackEntryAt(i).getId());
            }
        }
    }

    public int resetStack(Fragment fragment) {
        return resetStackTo(fragment, true);
    }

    public  boolean goBack() {
        return popBackStack(null);
    }

    /**
     * Removes entries from the newest end until one of exactly class cl is met; that one stays and
     * is returned. If none matches, every entry is removed and the oldest is returned.
     */
    private Fragment popUntil(Class<? extends Fragment> cl) {
        Iterator<Fragment> i = fragmentStack.descendingIterator();
        Fragment frg = null;
        while (i.hasNext()) {
            frg = i.next();
            if (frg.getClass() == cl) break;
            i.remove();
        }
        return frg;
    }
    /**
     * Needs at least two tracked fragments and returns false otherwise. It drops the current
     * fragment and targets the newest remaining one, or with cl the newest of that class after
     * popUntil. A ChatRoomFragment target is handled only by removing the current fragment; any
     * other target replaces the container content. The container is chosen after the removal.
     */
    public boolean popBackStack(Class<? extends Fragment> cl) {
        if(fragmentStack.size()>1 && !fragmentManager.isStateSaved()) {
            Fragment currDialog = fragmentStack.removeLast();
            Fragment frg = null;
            if (cl != null){
                frg = popUntil(cl);
            }else
                frg = fragmentStack.getLast();
            final int container = hasChatRoomInStack() ? R.id.container_popup : R.id.container;
            final  String tag = frg.getClass().getSimpleName();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setCustomAnimations(R.anim.fade_enter, R.anim.slide_out_right);
            if (frg instanceof ChatRoomFragment) {
                ft.remove(currDialog);
            }else {
                ft.replace(container, frg, tag);
            }
            ft.commit();
            return true;
        }
        return false;
    }

    public int show(Fragment fragment) {
        return showWithTransition(fragment, null, true);
    }

    /**
     * Returns -1 for a null fragment. Otherwise it returns the value of ft.commit(), which is also
     * passed to fragments that implement IBackStackIdSetter.
     */
    private int showWithTransition(Fragment fragment, TransitionElement element, boolean addToStack) {
        // A saved state returns -1 before anything is tracked.
        if(fragment==null) return -1;
        if (fragmentManager.isStateSaved()) return -1;
        // Checked before the new fragment is added, so the first ChatRoomFragment itself goes into
        // container and fragments after it go into container_popup.
        final int container = hasChatRoomInStack() ? R.id.container_popup : R.id.container;
        final  String tag = fragment.getClass().getSimpleName();
        final FragmentTransaction ft = fragmentManager.beginTransaction();
        // The first fragment only fades in; later ones slide in from the right while the old one
        // fades out.
        if(fragmentStack.isEmpty()) {
            ft.setCustomAnimations(R.anim.fade_enter, 0);
        }
        else {
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.fade_exit);
        }
        if (element!= null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fragment.setSharedElementEnterTransition(new DetailsTransition());
            fragment.setEnterTransition(new Fade());
            fragment.setSharedElementReturnTransition(new DetailsTransition());
            ft.addSharedElement(element.view, AppUtils.getString(R.string.transition_name_tinychat_logo));
        }
        ft.replace(container, fragment, tag);
        if (addToStack) fragmentStack.add(fragment);
        int id = ft.commit();
        if (fragment instanceof IBackStackIdSetter) {
            IBackStackIdSetter setter = (IBackStackIdSetter)fragment;
            setter.setBackStackId(id);
        }
        return id;
    }

    /**
     * Goes back until one fragment is tracked, or until going back is refused because the state
     * is saved, then clears the rest too, so the new fragment
     * becomes the only entry when addToStack is true.
     */
    public int resetStackTo(Fragment fragment, boolean addToStack) {
        while(fragmentStack.size()>1){
            if (!goBack()) break;
        }
        fragmentStack.clear();
        return showWithTransition(fragment, null, addToStack);
    }

    /**
     * Removes count tracked entries without a transaction; count must not exceed the tracked size,
     * or removeLast throws NoSuchElementException.
     */
    public int popAndShow(Fragment fragment, int count) {
        while (count > 0) {
            fragmentStack.removeLast();
            count--;
        }
        return show(fragment);
    }

    /**
     * Walks the manager's fragments from last to first, calling popBackStack() for each
     * non-null fragment until it meets one whose class name equals cl's, then shows the fragment.
     */
    private int showAfterPopping(Fragment fragment, Class cl) {
        // Pops once per non-null fragment rather than per back-stack entry;
        // FragmentManager.popBackStack only enqueues each pop, and fragmentStack is not trimmed
        // here.
        int sz = fragmentManager.getBackStackEntryCount();
        if (sz > 0) {
            List<Fragment>  fragments = fragmentManager.getFragments();
            for (int i = fragments.size() - 1; i >= 0; i--) {
                Fragment frg = fragments.get(i);
                if (frg != null) {
                    Class fc = frg.getClass();
                    if (TextUtils.equals(fc.getName(), cl.getName())) {
                        break;
                    } else {
                        fragmentManager.popBackStack();
                    }
                }
            }
        }
        return showWithTransition(fragment, null, true);
    }

    /**
     * Ignores goBack refusals, so fewer screens may be popped than count.
     */
    public void popBackStackCount(int count) {
        while (count > 0) {
            goBack();
            count--;
        }
    }

    /**
     * With no action, goes back once before dropping the sign-in fragments from tracking; with an
     * action, drops them first and then runs it. Either way the newest tracked chat room fragment,
     * if any, then leaves its room.
     */
    public void finishSignIn(AppUtils.Action action) {
        if (action == null) {
            goBack();
            removeFragmentsOfClass(SignInMenuFragment.class);
            removeFragmentsOfClass(SignUpSocialFragment.class);
        } else {
            removeFragmentsOfClass(SignInMenuFragment.class);
            removeFragmentsOfClass(SignUpSocialFragment.class);
            action.run();
        }
        ChatRoomFragment fr = AppUtils.castIfInstance(ChatRoomFragment.class, findFragmentInStack(ChatRoomFragment.class));
        if (fr != null) {
            fr.leaveRoom();
        }
    }
    /**
     * Pops the manager's back stack down to the chat categories fragment before showing the room.
     */
    public void openRoom(RoomEntity room) {
        showChatRoomAfter(ChatRoomFragment.newInstance(room),
                ChatCategoriesFragment.class);
    }

    public void showChatRoom(ChatRoomFragment fragment) {
        showChatRoomAfter(fragment, null);
    }
    /**
     * The commit result, or -1 if nothing was shown, is stored on the chat room fragment.
     */
    public void showChatRoomAfter(ChatRoomFragment fragment, Class cl) {
        int id = cl == null ?
                showWithTransition(fragment, null, true) :
                showAfterPopping(fragment,  cl);
        fragment.setBackStackId(id);
    }

    /**
     * Marks both fragments to skip animation, sends the current one back, then shows swapTo as a
     * new chat room.
     */
    public void swapChatRooms(ChatRoomFragment fragment, ChatRoomFragment swapTo) {
        fragment.markSkipAnimation();
        fragment.goBack();
        swapTo.markSkipAnimation();
        showChatRoom(swapTo);
    }

    @Override
    public void onBackStackChanged() {
        int sz = fragmentManager.getBackStackEntryCount();
        List<Integer> ids = new ArrayList<>(sz);
        for (int i=0; i<sz; i++) {
            int id = fragmentManager.getBackStackEntryAt(i).getId();
            ids.add(id);
        }
        // The set starts with the current ids, and ids also found in the old list are taken out,
        // leaving only new ids. Example: old [3, 5, 7] and now [3, 5, 9] give removed [7] and
        // added [9].
        Set<Integer> set = new HashSet<>(ids);
        List<Integer> removed = new ArrayList<>();
        // find fragments that were removed from stack
        for (int id : backStackIds) {
            if (!set.remove(id)) {
                removed.add(id);
            }
        }
        // find fragments that were added sequence in fragments list is important
        List<Integer> added = new ArrayList<>();
        for (int id : ids) {
            if (set.contains(id)) {
                 added.add(id);
            }
        }
        // Updated before the events are raised, so the next call diffs against this state.
        backStackIds = ids;

        // 2 = removed from back stack, 1 = added to back stack
        for (int id : removed) {
            eventSource.raise(this, new BackStackChangedEventArg(2, id));
        }
        for (int id : added) {
            eventSource.raise(this, new BackStackChangedEventArg(1, id));
        }
    }
}
