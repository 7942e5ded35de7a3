package com.obririo.tinychat.bll;

import android.net.Uri;
import android.text.TextUtils;

import com.obririo.tinychat.bll.interactors.GiftStoreInteractor;
import com.obririo.tinychat.os.ThreadPool;
import com.obririo.tinychat.ui.fragment.gift.GiftStoreFragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplinksGiftNavigator implements IApplinksNavigator {

    private static final Logger logger = LoggerFactory.getLogger(ApplinksGiftNavigator.class);

    private Router router;
    private GiftStoreInteractor giftStoreInteractor;
    private String recipient;
    private int giftId;

    public ApplinksGiftNavigator(Router router, GiftStoreInteractor giftStoreInteractor) {
        this.router = router;
        this.giftStoreInteractor = giftStoreInteractor;
    }

    @Override
    public void navigateToUri(Uri uri) {
        logger.debug("Gifts detected: " + uri.getPath());

        // The "to" query parameter becomes the gift store message; it is null when absent.
        recipient = uri.getQueryParameter("to");

        String fragment = uri.getFragment();
        // The gift id comes from a URL fragment such as "gift=12". Without that fragment, giftId
        // stays 0.
        if (!TextUtils.isEmpty(fragment) && fragment.startsWith("gift=")) {
            try {
                giftId = Integer.valueOf(fragment.replace("gift=", ""));
            } catch (NumberFormatException e) {
                // A value that is not a number opens the store, as a link without a gift does.
            }
        }
    }

    @Override
    public void navigate() {
        ThreadPool.runOnUiThread(() -> {

            // The interactor state is set before the store fragment is created, and the origin is
            // reset to 0.
            giftStoreInteractor.setMessage(recipient);
            giftStoreInteractor.setFallbackId(giftId);
            giftStoreInteractor.setOrigin(0);
            GiftStoreFragment giftStoreFragment = GiftStoreFragment.newInstance();
            router.show(giftStoreFragment);
        });
    }
}
