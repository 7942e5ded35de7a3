package com.obririo.tinychat.presentation.view.profile;

import moxy.viewstate.MvpViewState;
import moxy.viewstate.ViewCommand;
import moxy.viewstate.strategy.AddToEndStrategy;
import com.obririo.tinychat.dal.LoginGiftDataEntity;

import java.util.Iterator;
import java.util.List;

/**
 * Implements ProfileView by wrapping each call in a ViewCommand, then calling the same method on
 * each element of views. Every method follows one order: build the command, pass it to
 * beforeApply, check hasNotView(), call each element, then pass the same command to afterApply.
 */
public class ProfileView$$State extends MvpViewState<ProfileView> implements ProfileView {
    @Override
    public void startProgress() {
        // A new command instance is built for each call, even with no arguments, so two calls
        // never share one object.
        StartProgressCommand startProgressCommand = new StartProgressCommand();
        // The command goes to beforeApply before the hasNotView() check, so it is handed over even
        // when the loop and afterApply below are skipped.
        this.viewCommands.beforeApply(startProgressCommand);
        // When hasNotView() is true the method returns here: no element of views is called and
        // afterApply never sees this command.
        if (this.hasNotView()) {
            return;
        }
        Iterator<ProfileView> iterator = this.views.iterator();
        while (iterator.hasNext()) {
            iterator.next().startProgress();
        }
        // afterApply receives the same instance given to beforeApply, and only after every element
        // of views has been called.
        this.viewCommands.afterApply(startProgressCommand);
    }

    @Override
    public void stopProgress() {
        StopProgressCommand stopProgressCommand = new StopProgressCommand();
        this.viewCommands.beforeApply(stopProgressCommand);
        if (this.hasNotView()) {
            return;
        }
        Iterator<ProfileView> iterator = this.views.iterator();
        while (iterator.hasNext()) {
            iterator.next().stopProgress();
        }
        this.viewCommands.afterApply(stopProgressCommand);
    }

    @Override
    public void close() {
        CloseCommand closeCommand = new CloseCommand();
        this.viewCommands.beforeApply(closeCommand);
        if (this.hasNotView()) {
            return;
        }
        Iterator<ProfileView> iterator = this.views.iterator();
        while (iterator.hasNext()) {
            iterator.next().close();
        }
        this.viewCommands.afterApply(closeCommand);
    }

    @Override
    public void closeDrawer() {
        CloseDrawerCommand closeDrawerCommand = new CloseDrawerCommand();
        this.viewCommands.beforeApply(closeDrawerCommand);
        if (this.hasNotView()) {
            return;
        }
        Iterator<ProfileView> iterator = this.views.iterator();
        while (iterator.hasNext()) {
            iterator.next().closeDrawer();
        }
        this.viewCommands.afterApply(closeDrawerCommand);
    }

    @Override
    public void setAvatarImg(String avatarImg) {
        SetAvatarImgCommand setAvatarImgCommand = new SetAvatarImgCommand(avatarImg);
        this.viewCommands.beforeApply(setAvatarImgCommand);
        if (this.hasNotView()) {
            return;
        }
        Iterator<ProfileView> iterator = this.views.iterator();
        while (iterator.hasNext()) {
            iterator.next().setAvatarImg(avatarImg);
        }
        this.viewCommands.afterApply(setAvatarImgCommand);
    }

    @Override
    public void setBio(String bio) {
        SetBioCommand setBioCommand = new SetBioCommand(bio);
        this.viewCommands.beforeApply(setBioCommand);
        if (this.hasNotView()) {
            return;
        }
        Iterator<ProfileView> iterator = this.views.iterator();
        while (iterator.hasNext()) {
            iterator.next().setBio(bio);
        }
        this.viewCommands.afterApply(setBioCommand);
    }

    @Override
    public void setInfo(String info) {
        SetInfoCommand setInfoCommand = new SetInfoCommand(info);
        this.viewCommands.beforeApply(setInfoCommand);
        if (this.hasNotView()) {
            return;
        }
        Iterator<ProfileView> iterator = this.views.iterator();
        while (iterator.hasNext()) {
            iterator.next().setInfo(info);
        }
        this.viewCommands.afterApply(setInfoCommand);
    }

    @Override
    public void setRoomName(String roomName) {
        SetRoomNameCommand setRoomNameCommand = new SetRoomNameCommand(roomName);
        this.viewCommands.beforeApply(setRoomNameCommand);
        if (this.hasNotView()) {
            return;
        }
        Iterator<ProfileView> iterator = this.views.iterator();
        while (iterator.hasNext()) {
            iterator.next().setRoomName(roomName);
        }
        this.viewCommands.afterApply(setRoomNameCommand);
    }

    @Override
    public void setSubscription(String plan, int backgroundRes, boolean active) {
        // Arguments keep the interface order, the int before the boolean, both here and in the
        // forwarded call.
        SetSubscriptionCommand setSubscriptionCommand = new SetSubscriptionCommand(plan, backgroundRes, active);
        this.viewCommands.beforeApply(setSubscriptionCommand);
        if (this.hasNotView()) {
            return;
        }
        Iterator<ProfileView> iterator = this.views.iterator();
        while (iterator.hasNext()) {
            iterator.next().setSubscription(plan, backgroundRes, active);
        }
        this.viewCommands.afterApply(setSubscriptionCommand);
    }

    @Override
    public void setAchieve(String achieveUrl, int progress) {
        SetAchieveCommand setAchieveCommand = new SetAchieveCommand(achieveUrl, progress);
        this.viewCommands.beforeApply(setAchieveCommand);
        if (this.hasNotView()) {
            return;
        }
        Iterator<ProfileView> iterator = this.views.iterator();
        while (iterator.hasNext()) {
            iterator.next().setAchieve(achieveUrl, progress);
        }
        this.viewCommands.afterApply(setAchieveCommand);
    }

    @Override
    public void setGifts(List<LoginGiftDataEntity> list, boolean hasGifts, String userName) {
        // The list is passed on as given, not copied, so every view and the stored command
        // share one list.
        SetGiftsCommand setGiftsCommand = new SetGiftsCommand(list, hasGifts, userName);
        this.viewCommands.beforeApply(setGiftsCommand);
        if (this.hasNotView()) {
            return;
        }
        Iterator<ProfileView> iterator = this.views.iterator();
        while (iterator.hasNext()) {
            iterator.next().setGifts(list, hasGifts, userName);
        }
        this.viewCommands.afterApply(setGiftsCommand);
    }

    /**
     * Captures one setGifts call so apply() can repeat it on a single view later. The list is kept by
     * reference, so changes made to it after the call also appear when the command is replayed.
     */
    public class SetGiftsCommand extends ViewCommand<ProfileView> {
        public final List<LoginGiftDataEntity> gifts;
        public final boolean hasGifts;
        public final String userName;

        SetGiftsCommand(List<LoginGiftDataEntity> gifts, boolean hasGifts, String userName) {
            // The tag string equals the view method name. AddToEndStrategy keeps each call in turn
            // rather than replacing an earlier one with the same tag.
            super("setGifts", AddToEndStrategy.class);
            this.gifts = gifts;
            this.hasGifts = hasGifts;
            this.userName = userName;
        }

        @Override
        public void apply(ProfileView view) {
            view.setGifts(this.gifts, this.hasGifts, this.userName);
        }
    }

    public class SetBioCommand extends ViewCommand<ProfileView> {
        public final String bio;

        SetBioCommand(String bio) {
            super("setBio", AddToEndStrategy.class);
            this.bio = bio;
        }

        @Override
        public void apply(ProfileView view) {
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
        public void apply(ProfileView view) {
            view.setInfo(this.info);
        }
    }

    public class SetAchieveCommand extends ViewCommand<ProfileView> {
        public final String achieveUrl;
        public final int progress;

        SetAchieveCommand(String achieveUrl, int progress) {
            super("setAchieve", AddToEndStrategy.class);
            this.achieveUrl = achieveUrl;
            this.progress = progress;
        }

        @Override
        public void apply(ProfileView view) {
            view.setAchieve(this.achieveUrl, this.progress);
        }
    }

    public class SetAvatarImgCommand extends ViewCommand<ProfileView> {
        public final String avatarImg;

        SetAvatarImgCommand(String avatarImg) {
            super("setAvatarImg", AddToEndStrategy.class);
            this.avatarImg = avatarImg;
        }

        @Override
        public void apply(ProfileView view) {
            view.setAvatarImg(this.avatarImg);
        }
    }

    /**
     * Fields are declared plan, active, backgroundRes, but the constructor and apply() both use the
     * interface order: plan, backgroundRes, active. A swap of the int and the boolean would not
     * compile, but keep that order in mind when editing.
     */
    public class SetSubscriptionCommand extends ViewCommand<ProfileView> {
        public final String plan;
        public final boolean active;
        public final int backgroundRes;

        SetSubscriptionCommand(String plan, int backgroundRes, boolean active) {
            super("setSubscription", AddToEndStrategy.class);
            this.plan = plan;
            this.backgroundRes = backgroundRes;
            this.active = active;
        }

        @Override
        public void apply(ProfileView view) {
            view.setSubscription(this.plan, this.backgroundRes, this.active);
        }
    }

    public class SetRoomNameCommand extends ViewCommand<ProfileView> {
        public final String roomName;

        SetRoomNameCommand(String roomName) {
            super("setRoomName", AddToEndStrategy.class);
            this.roomName = roomName;
        }

        @Override
        public void apply(ProfileView view) {
            view.setRoomName(this.roomName);
        }
    }

    /**
     * Has no fields. Each closeDrawer call still builds its own instance, which apply() replays
     * unchanged.
     */
    public class CloseDrawerCommand extends ViewCommand<ProfileView> {
        CloseDrawerCommand() {
            super("closeDrawer", AddToEndStrategy.class);
        }

        @Override
        public void apply(ProfileView view) {
            view.closeDrawer();
        }
    }

    public class CloseCommand extends ViewCommand<ProfileView> {
        CloseCommand() {
            super("close", AddToEndStrategy.class);
        }

        @Override
        public void apply(ProfileView view) {
            view.close();
        }
    }

    public class StopProgressCommand extends ViewCommand<ProfileView> {
        StopProgressCommand() {
            super("stopProgress", AddToEndStrategy.class);
        }

        @Override
        public void apply(ProfileView view) {
            view.stopProgress();
        }
    }

    public class StartProgressCommand extends ViewCommand<ProfileView> {
        StartProgressCommand() {
            super("startProgress", AddToEndStrategy.class);
        }

        @Override
        public void apply(ProfileView view) {
            view.startProgress();
        }
    }

}
