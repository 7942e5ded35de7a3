/*
 * Shows one gift and sends it through the presenter. The screen holds the gift's price, the
 * signed-in user's coin balance, a recipient that is either fixed or typed in, a comment and an
 * anonymous flag. The presenter calls showGift once the views exist; showGift fills the views and
 * wires the buy button. A click first requires sign-in, then refuses to run while a send is
 * pending, and then builds a GiftSendInfo for presenter.sendGift. The presenter brackets the send
 * with startProgress and stopProgress, which set and clear pendingSend. A back-stack listener,
 * added in onResume and removed in onPause, refreshes the coin text, and on phones
 * refreshLayoutMode moves the content in or out of the scroll view.
 */
package com.obririo.tinychat.ui.fragment.gift;

import air.com.tinychat.mobile.R;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import moxy.presenter.InjectPresenter;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.bll.App;
import com.obririo.tinychat.bll.interactors.SignInInteractor;
import com.obririo.tinychat.dal.GiftCatalogDataEntity;
import com.obririo.tinychat.dal.GiftSendInfo;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.presentation.presenter.gift.GiftPresenter;
import com.obririo.tinychat.presentation.view.gift.GiftView;
import com.obririo.tinychat.ui.Dialogs;
import com.obririo.tinychat.ui.fragment.MvpFragment;
import com.obririo.tinychat.ui.fragment.signin.SignInMenuFragment;

import javax.inject.Inject;

import dagger.Lazy;

public class GiftFragment extends MvpFragment implements GiftView {

    @InjectPresenter
    GiftPresenter presenter;

    @Inject
    Lazy<SignInInteractor> signInInteractor;

    private TextView titleText;
    private ImageView giftImage;
    private TextView priceText;
    private TextView selfCoinsText;
    private LinearLayout fixedNameArea;
    private EditText enterNameInput;
    private TextView roomNameText;
    private EditText commentInput;
    private CheckBox anonymousCheckBox;
    private Button buyButton;
    private TextView limitationsText;
    ScrollView scrollView;
    LinearLayout containerLayout;
    LinearLayout contentLayout;

    // Id of the progress shown while a gift is being sent, 0 when none is shown
    private long pendingSend;

    /**
     * The listener is kept in a field so that onPause can remove this exact instance.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener;

    // On phones the content sits inside the scroll view in landscape or multi-window mode
    private void refreshLayoutMode(){
        // On tablets the content never moves and stays where the layout inflated it.
        if(!AppUtils.isTablet()){
            if((AppUtils.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) || AppUtils.isInMultiWindow(getActivity())){
                // The parent check means the move happens only once per mode, and it also avoids
                // adding a view that already has a parent, which Android rejects with
                // IllegalStateException.
                if(contentLayout.getParent().equals(containerLayout)){
                    containerLayout.removeView(contentLayout);
                    scrollView.addView(contentLayout);
                    scrollView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(contentLayout.getParent().equals(scrollView)){
                    scrollView.removeView(contentLayout);
                    containerLayout.addView(contentLayout);
                    scrollView.setVisibility(View.GONE);
                    // forceLayout marks the container to be laid out again now that the content is
                    // back inside it.
                    containerLayout.forceLayout();
                }

            }
        }
    }

    public static GiftFragment newInstance() {
        return new GiftFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        TinychatApplication.graph.injectGiftFragment(this);
    }

    @Override
    public void stopProgress() {
        // Resetting to 0 lets the buy button accept clicks again.
        hideProgress(pendingSend);
        pendingSend = 0;
    }

    @Override
    public void onPause() {
        // Clearing the field lets a later onResume call register a new listener; the null check makes
        // repeated calls harmless.
        super.onPause();
        if(backStackListener != null){
            getBaseActivity().getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
            backStackListener = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The orientation or multi-window state may have changed while the fragment was paused, so
        // the layout mode is checked again here.
        refreshLayoutMode();

        if(backStackListener == null)
        {
            // The listener runs on every back-stack change, for example on returning from sign-in,
            // and shows 0 coins when no user is signed in. It changes only the text, so a balance
            // that showGift hid stays hidden.
            backStackListener = () -> {
                App app = App.getInstance();
                int coins = 0;
                if(app.IsLogined()){
                    coins = app.getLoginResult().userInfo.coins;
                }
                selfCoinsText.setText( String.format(getString(R.string.giftF_self_coins) ,coins));
            };
            getBaseActivity().getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
        }
    }

    @Override
    public void showFloatingError(String message) {
        // Errors are shown anchored to the buy button.
        super.showFloatingError(buyButton, message);
    }

    @Override
    public void showFloatingError(int code) {
        super.showErrorById(buyButton, code);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the layout mode after a configuration change reaches this fragment.
        refreshLayoutMode();
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        setTitle(AppUtils.getString(R.string.giftF_fragment_title));
        View rootView = inflater.inflate(R.layout.fragment_gift, container, false);

        titleText = findView(rootView,R.id.giftF_title);
        giftImage = findView(rootView,R.id.giftF_image);
        priceText = findView(rootView,R.id.giftF_price);
        selfCoinsText = findView(rootView,R.id.giftF_self_coins);
        fixedNameArea = findView(rootView,R.id.giftF_fixed_name_area);
        enterNameInput = findView(rootView,R.id.giftF_enter_name_area);
        roomNameText = findView(rootView,R.id.giftF_room_name);
        commentInput = findView(rootView,R.id.giftF_comment);

        anonymousCheckBox = findView(rootView,R.id.giftF_is_anonim);
        buyButton = findView(rootView,R.id.giftF_action_buy);
        limitationsText = findView(rootView,R.id.giftF_limitations);

        scrollView = findView(rootView,R.id.giftF_scroll);
        containerLayout = findView(rootView,R.id.giftF_container);
        contentLayout = findView(rootView,R.id.giftF_content);


        return rootView;
    }

    @Override
    public void startProgress() {
        // The id is kept so stopProgress can hide this same progress, and while the id is non-zero
        // the buy button ignores clicks.
        pendingSend = showProgress();
    }

    @Override
    public void showGift(GiftCatalogDataEntity gift, String recipient) {
        titleText.setText(gift.name);
        // The format string receives the gift's coins first and its points second.
        priceText.setText( String.format(getString(R.string.giftF_coins_points) ,gift.coins, gift.points));

        App app = App.getInstance();
        if(app.IsLogined()){
            selfCoinsText.setText( String.format(getString(R.string.giftF_self_coins) ,app.getLoginResult().userInfo.coins));
        }
        else {
            selfCoinsText.setVisibility(View.GONE);
        }

        // A null or empty recipient shows the editable name field; otherwise the fixed name area
        // shows the given recipient.
        if(TextUtils.isEmpty(recipient)){
            fixedNameArea.setVisibility(View.GONE);
            enterNameInput.setVisibility(View.VISIBLE);
        }
        else {
            fixedNameArea.setVisibility(View.VISIBLE);
            enterNameInput.setVisibility(View.GONE);

            roomNameText.setText(recipient);
        }

        String limitations = String.format(getString(R.string.giftF_expiration) ,gift.expirePeriod);
        limitationsText.setText(limitations);

        // Glide loads the gift image, keeps the source on disk, crops it to fill the view and
        // skips the fade animation.
        DrawableRequestBuilder drawableRequestBuilder = Glide.with(getContext()).load(gift.imageSource);

        drawableRequestBuilder.diskCacheStrategy(DiskCacheStrategy.SOURCE);
        drawableRequestBuilder.centerCrop();
        drawableRequestBuilder.dontAnimate();

        drawableRequestBuilder.into(giftImage);

        // Each showGift call sets a new listener, which replaces the previous one.
        buyButton.setOnClickListener((View v) -> {

            // When no user is signed in, the click only opens the sign-in dialog. Choosing to sign
            // in turns on remember-me and opens the sign-in menu, and the gift is not sent.
            if(!App.getInstance().IsLogined())
            {
                Dialogs.SingInDialogHandler handler = () ->{
                    signInInteractor.get().setRememberMe(true);
                    router.show(SignInMenuFragment.newInstance());
                };

                final Dialogs dialogs = new Dialogs(getContext());
                dialogs.showSignInDialog( handler );

                return;
            }
            // This stops a second send from starting while one is still in progress.
            if(pendingSend != 0)
                return;

            // The request is built from the current state of the form at click time.
            GiftSendInfo giftSendInfo = new GiftSendInfo();
            giftSendInfo.recipient = enterNameInput.getText().toString();
            giftSendInfo.isPrivate = anonymousCheckBox.isChecked();
            giftSendInfo.message = commentInput.getText().toString();

            presenter.sendGift(giftSendInfo);

        });
    }
}
