/*
 * Supplies one RoomListFragment per room type to a view pager. Each fragment is created by
 * reflection from the configured class and cached by room type id, so later getItem calls for the
 * same type return the same instance. The room type id reaches the fragment as an int argument
 * keyed by RoomTypeEntity's class name. destroyFragments walks the cache and ends each fragment's
 * action mode.
 */
package com.obririo.tinychat.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.obririo.tinychat.dal.RoomTypeEntity;
import com.obririo.tinychat.fragments.RoomListFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoomTypesPagerAdapter extends FragmentPagerAdapter {
    List<RoomTypeEntity> roomTypes;
    Class <? extends RoomListFragment> fragmentClass;
    /**
     * Keyed by room type id, not by pager position, so two positions whose entities share an id
     * get the same fragment.
     */
    HashMap<Integer, RoomListFragment> fragments = new HashMap<>();

    public RoomTypesPagerAdapter(FragmentManager fm, List<RoomTypeEntity> roomTypes, Class <? extends RoomListFragment> fragmentClass) {
        super(fm);
        this.roomTypes = roomTypes;
        this.fragmentClass = fragmentClass;
    }

    @Override
    public int getCount() {
        // A null list gives zero pages, so the pager asks for no items.
        return roomTypes != null ? roomTypes.size() : 0;
    }


    @Override
    public Fragment getItem(int i) {
        RoomTypeEntity roomType = roomTypes.get(i);
        RoomListFragment fragment = fragments.get(roomType.id);
        if (fragment == null) {


            try {
                Bundle args = new Bundle();
                args.putInt(RoomTypeEntity.class.getName(), roomType.id );

                // Class.newInstance needs an accessible no-argument constructor; any failure is
                // rethrown as an unchecked exception.
                fragment = fragmentClass.newInstance();
                fragment.setArguments(args);

                fragments.put(roomType.id, fragment);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        return fragment;
    }

    public void destroyFragments() {
        for(Map.Entry<Integer, RoomListFragment> entry : fragments.entrySet()) {
            entry.getValue().finishActionMode();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A null list gives an empty title.
        return roomTypes != null ? roomTypes.get(position).name : "";
    }
}
