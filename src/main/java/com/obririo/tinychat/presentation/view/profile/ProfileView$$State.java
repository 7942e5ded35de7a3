package com.obririo.tinychat.presentation.view.profile;

import com.arellomobile.mvp.viewstate.MvpViewState;
import com.arellomobile.mvp.viewstate.ViewCommand;
import com.arellomobile.mvp.viewstate.strategy.AddToEndStrategy;
import com.obririo.tinychat.dal.LoginGiftDataEntity;

import java.util.Iterator;
import java.util.List;

/**
 * Implements ProfileView by wrapping each call in a ViewCommand, then calling the same method on
 * each element of c. Every method follows one order: build the command, pass it to b.b, check h(),
 * call each element, then pass the same command to b.a.
 */
public class ProfileView$$State extends MvpViewState<ProfileView> implements ProfileView {
    @Override
    public void startProgress() {
        // A new command instance is built for each call, even with no arguments, so two calls
        // never share one object.
        StartProgressCommand startProgressCommand = new StartProgressCommand();
        // The command goes to b.b before the h() check, so it is handed over even when the loop
        // and b.a below are skipped.
        this.b.b(startProgressCommand);
        // When h() is true the method returns here: no element of c is called and b.a never sees
        // this command.
        if (this.h()) {
            return;
        }
        Iterator<ProfileView> iterator = this.c.iterator();
        while (iterator.hasNext()) {
            iterator.next().startProgress();
        }
        // b.a receives the same instance given to b.b, and only after every element of c has been
        // called.
        this.b.a(startProgressCommand);
    }

    @Override
    public void stopProgress() {
        StopProgressCommand stopProgressCommand = new StopProgressCommand();
        this.b.b(stopProgressCommand);
        if (this.h()) {
            return;
        }
        Iterator<ProfileView> iterator = this.c.iterator();
        while (iterator.hasNext()) {
            iterator.next().stopProgress();
        }
        this.b.a(stopProgressCommand);
    }

    @Override
    public void close() {
        CloseCommand closeCommand = new CloseCommand();
        this.b.b(closeCommand);
        if (this.h()) {
            return;
        }
        Iterator<ProfileView> iterator = this.c.iterator();
        while (iterator.hasNext()) {
            iterator.next().close();
        }
        this.b.a(closeCommand);
    }

    @Override
    public void closeDrawer() {
        CloseDrawerCommand closeDrawerCommand = new CloseDrawerCommand();
        this.b.b(closeDrawerCommand);
        if (this.h()) {
            return;
        }
        Iterator<ProfileView> iterator = this.c.iterator();
        while (iterator.hasNext()) {
            iterator.next().closeDrawer();
        }
        this.b.a(closeDrawerCommand);
    }

    @Override
    public void setAvatarImg(String avatarImg) {
        SetAvatarImgCommand setAvatarImgCommand = new SetAvatarImgCommand(avatarImg);
        this.b.b(setAvatarImgCommand);
        if (this.h()) {
            return;
        }
        Iterator<ProfileView> iterator = this.c.iterator();
        while (iterator.hasNext()) {
            iterator.next().setAvatarImg(avatarImg);
        }
        this.b.a(setAvatarImgCommand);
    }

    @Override
    public void setBio(String bio) {
        SetBioCommand setBioCommand = new SetBioCommand(bio);
        this.b.b(setBioCommand);
        if (this.h()) {
            return;
        }
        Iterator<ProfileView> iterator = this.c.iterator();
        while (iterator.hasNext()) {
            iterator.next().setBio(bio);
        }
        this.b.a(setBioCommand);
    }

    @Override
    public void setInfo(String info) {
        SetInfoCommand setInfoCommand = new SetInfoCommand(info);
        this.b.b(setInfoCommand);
        if (this.h()) {
            return;
        }
        Iterator<ProfileView> iterator = this.c.iterator();
        while (iterator.hasNext()) {
            iterator.next().setInfo(info);
        }
        this.b.a(setInfoCommand);
    }

    @Override
    public void setRoomName(String roomName) {
        SetRoomNameCommand setRoomNameCommand = new SetRoomNameCommand(roomName);
        this.b.b(setRoomNameCommand);
        if (this.h()) {
            return;
        }
        Iterator<ProfileView> iterator = this.c.iterator();
        while (iterator.hasNext()) {
            iterator.next().setRoomName(roomName);
        }
        this.b.a(setRoomNameCommand);
    }

    @Override
    public void setSubscription(String plan, int months, boolean active) {
        // Arguments keep the interface order, the int before the boolean, both here and in the
        // forwarded call.
        SetSubscriptionCommand setSubscriptionCommand = new SetSubscriptionCommand(plan, months, active);
        this.b.b(setSubscriptionCommand);
        if (this.h()) {
            return;
        }
        Iterator<ProfileView> iterator = this.c.iterator();
        while (iterator.hasNext()) {
            iterator.next().setSubscription(plan, months, active);
        }
        this.b.a(setSubscriptionCommand);
    }

    @Override
    public void setAchieve(String achieveName, int progress) {
        SetAchieveCommand setAchieveCommand = new SetAchieveCommand(achieveName, progress);
        this.b.b(setAchieveCommand);
        if (this.h()) {
            return;
        }
        Iterator<ProfileView> iterator = this.c.iterator();
        while (iterator.hasNext()) {
            iterator.next().setAchieve(achieveName, progress);
        }
        this.b.a(setAchieveCommand);
    }

    @Override
    public void setGifts(List<LoginGiftDataEntity> list, boolean replace, String title) {
        // The list is passed on as given, not copied, so every element of c and the stored command
        // share one list.
        SetGiftsCommand setGiftsCommand = new SetGiftsCommand(list, replace, title);
        this.b.b(setGiftsCommand);
        if (this.h()) {
            return;
        }
        Iterator<ProfileView> iterator = this.c.iterator();
        while (iterator.hasNext()) {
            iterator.next().setGifts(list, replace, title);
        }
        this.b.a(setGiftsCommand);
    }

    /**
     * Captures one setGifts call so a() can repeat it on a single view later. The list is kept by
     * reference, so changes made to it after the call also appear when the command is replayed.
     */
    public class SetGiftsCommand extends ViewCommand<ProfileView> {
        public final List<LoginGiftDataEntity> gifts;
        public final boolean replace;
        public final String title;

        SetGiftsCommand(List<LoginGiftDataEntity> gifts, boolean replace, String title) {
            // The tag string equals the view method name. AddToEndStrategy keeps each call in turn
            // rather than replacing an earlier one with the same tag.
            super("setGifts", AddToEndStrategy.class);
            this.gifts = gifts;
            this.replace = replace;
            this.title = title;
        }

        @Override
        public void a(ProfileView view) {
            view.setGifts(this.gifts, this.replace, this.title);
        }
    }

    public class SetBioCommand extends ViewCommand<ProfileView> {
        public final String bio;

        SetBioCommand(String bio) {
            super("setBio", AddToEndStrategy.class);
            this.bio = bio;
        }

        @Override
        public void a(ProfileView view) {
            view.setBio(this.bio);
        }
    }

    public class SetInfoCommand extends ViewCommand<ProfileView> {
        public final String info;

        SetInfoCommand(String info) {
            super("setInfo", AddToEndStrategy.class);
            this.info = info;
        }

        @Override
        public void a(ProfileView view) {
            view.setInfo(this.info);
        }
    }

    public class SetAchieveCommand extends ViewCommand<ProfileView> {
        public final String achieveName;
        public final int progress;

        SetAchieveCommand(String achieveName, int progress) {
            super("setAchieve", AddToEndStrategy.class);
            this.achieveName = achieveName;
            this.progress = progress;
        }

        @Override
        public void a(ProfileView view) {
            view.setAchieve(this.achieveName, this.progress);
        }
    }

    public class SetAvatarImgCommand extends ViewCommand<ProfileView> {
        public final String avatarImg;

        SetAvatarImgCommand(String avatarImg) {
            super("setAvatarImg", AddToEndStrategy.class);
            this.avatarImg = avatarImg;
        }

        @Override
        public void a(ProfileView view) {
            view.setAvatarImg(this.avatarImg);
        }
    }

    /**
     * Fields are declared plan, active, months, but the constructor and a() both use the interface
     * order: plan, months, active. A swap of the int and the boolean would not compile, but keep
     * that order in mind when editing.
     */
    public class SetSubscriptionCommand extends ViewCommand<ProfileView> {
        public final String plan;
        public final boolean active;
        public final int months;

        SetSubscriptionCommand(String plan, int months, boolean active) {
            super("setSubscription", AddToEndStrategy.class);
            this.plan = plan;
            this.months = months;
            this.active = active;
        }

        @Override
        public void a(ProfileView view) {
            view.setSubscription(this.plan, this.months, this.active);
        }
    }

    public class SetRoomNameCommand extends ViewCommand<ProfileView> {
        public final String roomName;

        SetRoomNameCommand(String roomName) {
            super("setRoomName", AddToEndStrategy.class);
            this.roomName = roomName;
        }

        @Override
        public void a(ProfileView view) {
            view.setRoomName(this.roomName);
        }
    }

    /**
     * Has no fields. Each closeDrawer call still builds its own instance, which a() replays
     * unchanged.
     */
    public class CloseDrawerCommand extends ViewCommand<ProfileView> {
        CloseDrawerCommand() {
            super("closeDrawer", AddToEndStrategy.class);
        }

        @Override
        public void a(ProfileView view) {
            view.closeDrawer();
        }
    }

    public class CloseCommand extends ViewCommand<ProfileView> {
        CloseCommand() {
            super("close", AddToEndStrategy.class);
        }

        @Override
        public void a(ProfileView view) {
            view.close();
        }
    }

    public class StopProgressCommand extends ViewCommand<ProfileView> {
        StopProgressCommand() {
            super("stopProgress", AddToEndStrategy.class);
        }

        @Override
        public void a(ProfileView view) {
            view.stopProgress();
        }
    }

    public class StartProgressCommand extends ViewCommand<ProfileView> {
        StartProgressCommand() {
            super("startProgress", AddToEndStrategy.class);
        }

        @Override
        public void a(ProfileView view) {
            view.startProgress();
        }
    }

}
