/*
 * Records every SelfProfileView call as a command object and forwards it to whatever views are
 * attached at that moment. The outer methods build the commands, and each inner command class
 * keeps the call's arguments in final fields and issues the same call again from apply(). Each
 * command is tagged with its method name and AddToEndStrategy, which in Moxy appends it to the
 * queue held by viewCommands, so a view attached later can be brought up to date by replaying the
 * calls in their original order. The inherited views collection and viewCommands queue are the
 * only state, shared by every method.
 */
package com.obririo.tinychat.presentation.view.profile;

import moxy.viewstate.MvpViewState;
import moxy.viewstate.ViewCommand;
import moxy.viewstate.strategy.AddToEndStrategy;
import com.obririo.tinychat.dal.LoginGiftDataEntity;

import java.util.Iterator;
import java.util.List;

/**
 * Implements SelfProfileView with the same steps used in every method: build a command, pass it to
 * beforeApply, return if hasNotView() is true, call the method on each element of views, then pass
 * that same command to afterApply.
 */
public class SelfProfileView$$State extends MvpViewState<SelfProfileView> implements SelfProfileView {
    @Override
    public void startProgress() {
        // A new instance is built on each call, so repeated calls each hand beforeApply and
        // afterApply a distinct command object.
        StartProgressCommand startProgressCommand = new StartProgressCommand();
        // beforeApply is called before the hasNotView() check, so the command is handed over even
        // on the early return.
        this.viewCommands.beforeApply(startProgressCommand);
        // On true, no element of views is called and afterApply is skipped for this command.
        if (this.hasNotView()) {
            return;
        }
        Iterator<SelfProfileView> iterator = this.views.iterator();
        while (iterator.hasNext()) {
            iterator.next().startProgress();
        }
        // Reached only after the loop has called every view. Keep afterApply last so it never
        // sees a command that was not forwarded.
        this.viewCommands.afterApply(startProgressCommand);
    }

    /**
     * Counterpart of startProgress. Both commands use AddToEndStrategy, so neither replaces the
     * other in the queue, and a replay runs every start and stop in the order they were called.
     */
    @Override
    public void stopProgress() {
        StopProgressCommand stopProgressCommand = new StopProgressCommand();
        this.viewCommands.beforeApply(stopProgressCommand);
        if (this.hasNotView()) {
            return;
        }
        // If any view throws inside this loop, the remaining views are not called and afterApply
        // below is skipped for this command.
        Iterator<SelfProfileView> iterator = this.views.iterator();
        while (iterator.hasNext()) {
            iterator.next().stopProgress();
        }
        this.viewCommands.afterApply(stopProgressCommand);
    }

    /**
     * Coins arrive as a String, so any number formatting must happen before this call; the value
     * reaches every view and the command unchanged.
     */
    @Override
    public void setCoins(String coins) {
        SetCoinsCommand setCoinsCommand = new SetCoinsCommand(coins);
        this.viewCommands.beforeApply(setCoinsCommand);
        if (this.hasNotView()) {
            return;
        }
        Iterator<SelfProfileView> iterator = this.views.iterator();
        while (iterator.hasNext()) {
            iterator.next().setCoins(coins);
        }
        this.viewCommands.afterApply(setCoinsCommand);
    }

    /**
     * The parameter is named avatarImg here and avatarUrl in the interface; Java ignores parameter
     * names when overriding, so the same value is passed either way.
     */
    @Override
    public void setAvatarImg(String avatarImg) {
        SetAvatarImgCommand setAvatarImgCommand = new SetAvatarImgCommand(avatarImg);
        this.viewCommands.beforeApply(setAvatarImgCommand);
        if (this.hasNotView()) {
            return;
        }
        Iterator<SelfProfileView> iterator = this.views.iterator();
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
        Iterator<SelfProfileView> iterator = this.views.iterator();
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
        Iterator<SelfProfileView> iterator = this.views.iterator();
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
        Iterator<SelfProfileView> iterator = this.views.iterator();
        while (iterator.hasNext()) {
            iterator.next().setRoomName(roomName);
        }
        this.viewCommands.afterApply(setRoomNameCommand);
    }

    /**
     * The three values keep the interface order throughout. Example: setSubscription("gold", 5,
     * true) stores plan "gold", backgroundRes 5 and active true, and every view receives them in
     * that same order.
     */
    @Override
    public void setSubscription(String plan, int backgroundRes, boolean active) {
        SetSubscriptionCommand setSubscriptionCommand = new SetSubscriptionCommand(plan, backgroundRes, active);
        this.viewCommands.beforeApply(setSubscriptionCommand);
        if (this.hasNotView()) {
            return;
        }
        Iterator<SelfProfileView> iterator = this.views.iterator();
        while (iterator.hasNext()) {
            iterator.next().setSubscription(plan, backgroundRes, active);
        }
        this.viewCommands.afterApply(setSubscriptionCommand);
    }

    /**
     * progress is passed on with no range check, so a value such as -1 or 150 reaches every view
     * and the stored command as given.
     */
    @Override
    public void setAchieve(String achieveUrl, int progress) {
        SetAchieveCommand setAchieveCommand = new SetAchieveCommand(achieveUrl, progress);
        this.viewCommands.beforeApply(setAchieveCommand);
        if (this.hasNotView()) {
            return;
        }
        Iterator<SelfProfileView> iterator = this.views.iterator();
        while (iterator.hasNext()) {
            iterator.next().setAchieve(achieveUrl, progress);
        }
        this.viewCommands.afterApply(setAchieveCommand);
    }

    @Override
    public void setGifts(List<LoginGiftDataEntity> list, boolean hasGifts, String userName) {
        // The list is not copied: the command and every element of views receive the same reference.
        SetGiftsCommand setGiftsCommand = new SetGiftsCommand(list, hasGifts, userName);
        this.viewCommands.beforeApply(setGiftsCommand);
        if (this.hasNotView()) {
            return;
        }
        Iterator<SelfProfileView> iterator = this.views.iterator();
        while (iterator.hasNext()) {
            iterator.next().setGifts(list, hasGifts, userName);
        }
        this.viewCommands.afterApply(setGiftsCommand);
    }

    /**
     * Holds the arguments of one setGifts call for replay through apply(). Because the list is kept by
     * reference, later changes to it show up when the command runs again.
     */
    public class SetGiftsCommand extends ViewCommand<SelfProfileView> {
        /**
         * Public final fields let code that holds the command read the captured arguments without
         * calling apply().
         */
        public final List<LoginGiftDataEntity> gifts;
        public final boolean hasGifts;
        public final String userName;

        /**
         * Constructors of every command class here are package-private, so only code in this
         * package can create commands.
         */
        SetGiftsCommand(List<LoginGiftDataEntity> gifts, boolean hasGifts, String userName) {
            // The tag string matches the interface method name, and the strategy class passed with
            // it decides how viewCommands stores the command.
            super("setGifts", AddToEndStrategy.class);
            this.gifts = gifts;
            this.hasGifts = hasGifts;
            this.userName = userName;
        }

        @Override
        public void apply(SelfProfileView view) {
            // Replays the values stored at construction; a later setGifts call creates a separate
            // command instead of updating this one.
            view.setGifts(this.gifts, this.hasGifts, this.userName);
        }
    }

    /**
     * Holds bio exactly as given, null included, and apply() hands it back unchanged.
     */
    public class SetBioCommand extends ViewCommand<SelfProfileView> {
        public final String bio;

        SetBioCommand(String bio) {
            super("setBio", AddToEndStrategy.class);
            this.bio = bio;
        }

        @Override
        public void apply(SelfProfileView view) {
            view.setBio(this.bio);
        }
    }

    /**
     * Holds the info string of one setInfo call, null included, for replay through apply().
     */
    public class SetInfoCommand extends ViewCommand<SelfProfileView> {
        public final String info;

        SetInfoCommand(String info) {
            super("setInfo", AddToEndStrategy.class);
            this.info = info;
        }

        @Override
        public void apply(SelfProfileView view) {
            view.setInfo(this.info);
        }
    }

    /**
     * progress is an int copied when the command is built, so unlike the gifts list it cannot
     * change after the call.
     */
    public class SetAchieveCommand extends ViewCommand<SelfProfileView> {
        public final String achieveUrl;
        public final int progress;

        SetAchieveCommand(String achieveUrl, int progress) {
            super("setAchieve", AddToEndStrategy.class);
            this.achieveUrl = achieveUrl;
            this.progress = progress;
        }

        @Override
        public void apply(SelfProfileView view) {
            view.setAchieve(this.achieveUrl, this.progress);
        }
    }

    /**
     * Exists because SelfProfileView declares setCoins; ProfileView$$State has no such command,
     * since ProfileView lacks that method.
     */
    public class SetCoinsCommand extends ViewCommand<SelfProfileView> {
        public final String coins;

        SetCoinsCommand(String coins) {
            super("setCoins", AddToEndStrategy.class);
            this.coins = coins;
        }

        @Override
        public void apply(SelfProfileView view) {
            view.setCoins(this.coins);
        }
    }

    /**
     * apply() forwards the stored avatarImg to setAvatarImg unchanged, so a replay shows the image
     * value from the original call.
     */
    public class SetAvatarImgCommand extends ViewCommand<SelfProfileView> {
        public final String avatarImg;

        SetAvatarImgCommand(String avatarImg) {
            super("setAvatarImg", AddToEndStrategy.class);
            this.avatarImg = avatarImg;
        }

        @Override
        public void apply(SelfProfileView view) {
            view.setAvatarImg(this.avatarImg);
        }
    }

    /**
     * Field declaration order differs from the constructor, but the constructor and apply() both keep
     * the interface order plan, backgroundRes, active.
     */
    public class SetSubscriptionCommand extends ViewCommand<SelfProfileView> {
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
        public void apply(SelfProfileView view) {
            view.setSubscription(this.plan, this.backgroundRes, this.active);
        }
    }

    /**
     * Holds the roomName of one setRoomName call and replays it through apply().
     */
    public class SetRoomNameCommand extends ViewCommand<SelfProfileView> {
        public final String roomName;

        SetRoomNameCommand(String roomName) {
            super("setRoomName", AddToEndStrategy.class);
            this.roomName = roomName;
        }

        @Override
        public void apply(SelfProfileView view) {
            view.setRoomName(this.roomName);
        }
    }

    /**
     * Has no fields; the tag and strategy passed to super are all it carries, and apply() only
     * calls stopProgress.
     */
    public class StopProgressCommand extends ViewCommand<SelfProfileView> {
        StopProgressCommand() {
            super("stopProgress", AddToEndStrategy.class);
        }

        @Override
        public void apply(SelfProfileView view) {
            view.stopProgress();
        }
    }

    /**
     * Each startProgress call queues its own instance, so a replay repeats every start in order,
     * interleaved with any stop commands.
     */
    public class StartProgressCommand extends ViewCommand<SelfProfileView> {
        StartProgressCommand() {
            super("startProgress", AddToEndStrategy.class);
        }

        @Override
        public void apply(SelfProfileView view) {
            view.startProgress();
        }
    }

}
