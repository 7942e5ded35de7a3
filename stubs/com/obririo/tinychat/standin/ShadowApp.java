// Stand-in binding for App's native engine methods (Robolectric shadow): each native is served by Engine, in process, no network.
package com.obririo.tinychat.standin;

import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.bll.ChatRoom;
import com.obririo.tinychat.dal.CoinsPriceEntity;
import com.obririo.tinychat.dal.CommonResultEntity;
import com.obririo.tinychat.dal.GiftCatalogCategoryEntity;
import com.obririo.tinychat.dal.IsConsentRequiredEntity;
import com.obririo.tinychat.dal.LoginResultEntity;
import com.obririo.tinychat.dal.ProfileEntity;
import com.obririo.tinychat.dal.RoomEntity;
import com.obririo.tinychat.dal.RoomTypeEntity;
import com.obririo.tinychat.dal.SubscriptionEntity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(App.class)
public class ShadowApp {
    @RealObject
    private App realApp;

    @Resetter
    public static void reset() { Engine.reset(); }

    @Implementation
    protected long Ctor(Object mainContext, String tempFolder, int minLogLevel, int maxThreads, String userAgent, int internalVersion) {
        // Ctor drops mainContext, minLogLevel, maxThreads and userAgent in this stub; only the
        // App, the temp folder and the internal version reach Engine.
        return Engine.ctor(realApp, tempFolder, internalVersion);
    }

    @Implementation
    protected void Dispose(long nativeAppInstance) { Engine.dispose(nativeAppInstance); }

    @Implementation
    protected RoomEntity[] GetChatListByType(long nativeAppInstance, int roomType, boolean isLocalData) {
        return Engine.chatListByType(nativeAppInstance, roomType, isLocalData);
    }

    @Implementation
    protected RoomTypeEntity[] GetChatTypeList(long nativeAppInstance) { return Engine.chatTypes(nativeAppInstance); }

    @Implementation
    protected LoginResultEntity ReadLoginState(long nativeAppInstance) { return Engine.readLoginState(nativeAppInstance); }

    @Implementation
    protected LoginResultEntity LoginInfo(long nativeAppInstance) { return Engine.loginInfo(nativeAppInstance); }

    @Implementation
    protected LoginResultEntity LoginTinychat(long nativeAppInstance, String username, String password) {
        return Engine.login(nativeAppInstance, username, password);
    }

    /** username: the chosen user name ("" on the first try). */
    @Implementation
    protected LoginResultEntity LoginTinychatFB(long nativeAppInstance, String accessToken, String username) {
        return Engine.socialLogin(nativeAppInstance, "fb", username, accessToken, null);
    }

    /** username: the chosen user name ("" on the first try). */
    @Implementation
    protected LoginResultEntity LoginTinychatTW(long nativeAppInstance, String oauthToken, String oauthTokenSecret, String username) {
        return Engine.socialLogin(nativeAppInstance, "tw", username, oauthToken, oauthTokenSecret == null ? "" : oauthTokenSecret);
    }

    @Implementation
    protected void LogoutTinychat(long nativeAppInstance) { Engine.logout(nativeAppInstance); }

    @Implementation
    protected String GetAvatarUrl(String loginName) { return Engine.avatarUrl(loginName); }

    @Implementation
    protected ProfileEntity Profile(long nativeAppInstance, String nickName) { return Engine.profile(nativeAppInstance, nickName); }

    @Implementation
    protected String GetSettingsUrl(long nativeAppInstance) { return Engine.settingsUrl(nativeAppInstance); }

    @Implementation
    protected static boolean IsValidName(String username) { return Engine.isValidName(username); }

    @Implementation
    protected LoginResultEntity RegisterLoginTinychat(long nativeAppInstance, String username, String password, String email,
                                                      String birthdate, boolean acceptTerms, boolean newsletter) {
        // The newsletter flag is not passed on in this stub, so it has no effect on the
        // registration result here.
        return Engine.register(nativeAppInstance, username, password, email, birthdate, acceptTerms);
    }

    @Implementation
    protected long GetChatRoom(long nativeAppInstance, ChatRoom uiFrontend, Object chatRoomEntity) {
        return Rooms.create(nativeAppInstance, uiFrontend, chatRoomEntity);
    }

    @Implementation
    protected CommonResultEntity UpdateBirthdate(long nativeAppInstance, String birthdate) {
        return Engine.updateBirthdate(nativeAppInstance, birthdate);
    }

    @Implementation
    protected CoinsPriceEntity[] CoinsIntro(long nativeAppInstance) { return Engine.coinsIntro(nativeAppInstance); }

    @Implementation
    protected RoomEntity[] GetChatListByNames(long nativeAppInstance, Object[] roomNames, boolean isOffline) {
        return Engine.chatListByNames(nativeAppInstance, roomNames, isOffline);
    }

    @Implementation
    protected String GetUsersOnlineTitle(long nativeAppInstance) { return Engine.usersOnlineTitle(nativeAppInstance); }

    @Implementation
    protected int PromotePrice(long nativeAppInstance) { return Engine.promotePrice(nativeAppInstance); }

    @Implementation
    protected CommonResultEntity PromoteRoom(long nativeAppInstance, String roomName) { return Engine.promoteRoom(nativeAppInstance, roomName); }

    @Implementation
    protected GiftCatalogCategoryEntity[] GiftCatalog(long nativeAppInstance) { return Engine.giftCatalog(nativeAppInstance); }

    /** As App passes them: giftId = the recipient (user / room name); gifts = the catalogue gift id; roomId = the comment; reusePmRoom = anonymous. */
    @Implementation
    protected CommonResultEntity SendGift(long nativeAppInstance, String giftId, int gifts, String roomId, boolean reusePmRoom) {
        return Engine.sendGift(nativeAppInstance, giftId, gifts, roomId, reusePmRoom);
    }

    @Implementation
    protected SubscriptionEntity[] SubscriptionsIntro(long nativeAppInstance) { return Engine.subscriptionsIntro(nativeAppInstance); }

    @Implementation
    protected long SubscriptionCalculate(long nativeAppInstance, String planName, String currency) {
        return Engine.subscriptionCalculate(nativeAppInstance, planName, currency);
    }

    @Implementation
    protected CommonResultEntity SubscriptionUpgrade(long nativeAppInstance, String planName, String period, String couponCode) {
        // planName, period and couponCode are all ignored in this stub; Engine receives only the
        // instance handle.
        return Engine.subscriptionUpgrade(nativeAppInstance);
    }

    /**
     * packageName and tokenId are ignored here; Engine.buyCoins sees only the instance handle.
     */
    @Implementation
    protected CommonResultEntity BuyCoins(long nativeAppInstance, String packageName, int tokenId) { return Engine.buyCoins(nativeAppInstance); }

    /**
     * The coupon code never reaches Engine in this stub; only the instance handle is passed.
     */
    @Implementation
    protected CommonResultEntity CouponVerify(long nativeAppInstance, String couponCode) { return Engine.couponVerify(nativeAppInstance); }

    @Implementation
    protected IsConsentRequiredEntity IsConsentRequired(long nativeAppInstance) { return Engine.isConsentRequired(nativeAppInstance); }

    @Implementation
    protected void AcceptConsent(long nativeAppInstance) { Engine.acceptConsent(nativeAppInstance); }
}
