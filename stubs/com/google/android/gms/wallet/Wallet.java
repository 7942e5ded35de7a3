// Stand-in for Play services Wallet's Wallet entry point: a billing service that never pays.
// Wallet.API is a real play-services Api whose client is local (needs no Play services APK and
// connects at once on its looper); Wallet.Payments answers isReadyToPay with "not ready" (a
// successful status with value false) and loadFullWallet does nothing.
package com.google.android.gms.wallet;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

public final class Wallet {
    private static final Api.ClientKey<LocalWalletClient> CLIENT_KEY = new Api.ClientKey<>();

    private static final Api.AbstractClientBuilder<LocalWalletClient, WalletOptions> CLIENT_BUILDER =
            new Api.AbstractClientBuilder<LocalWalletClient, WalletOptions>() {
                @Override
                public LocalWalletClient buildClient(Context context, Looper looper, ClientSettings settings,
                        WalletOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
                        GoogleApiClient.OnConnectionFailedListener listener) {
                    // Context, settings, options and the failure listener are ignored, so
                    // WalletOptions' environment and theme change nothing here, where in Play
                    // services they pick the wallet backend and its look.
                    return new LocalWalletClient(looper, callbacks);
                }
            };

    public static final Api<WalletOptions> API = new Api<>("Wallet.API", CLIENT_BUILDER, CLIENT_KEY);

    public static final Payments Payments = new Payments() {
        @Override
        public PendingResult<BooleanResult> isReadyToPay(GoogleApiClient client) {
            if (client == null) throw new NullPointerException("GoogleApiClient must not be null");
            return PendingResults.immediatePendingResult(new BooleanResult(Status.RESULT_SUCCESS, false));
        }

        @Override
        public void loadFullWallet(GoogleApiClient client, FullWalletRequest request, int requestCode) {
            // Never pays: no wallet screen is started, so no result comes back for requestCode.
        }
    };

    private Wallet() {
    }

    public static final class WalletOptions implements Api.ApiOptions.HasOptions {
        public final int environment;
        public final int theme;

        private WalletOptions(Builder builder) {
            this.environment = builder.environment;
            this.theme = builder.theme;
        }

        public static final class Builder {
            private int environment = WalletConstants.ENVIRONMENT_TEST;
            private int theme = WalletConstants.THEME_DARK;

            public Builder setEnvironment(int environment) {
                this.environment = environment;
                return this;
            }

            public Builder setTheme(int theme) {
                this.theme = theme;
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions(this);
            }
        }
    }

    /**
     * The client GoogleApiClient builds for Wallet.API. It talks to nothing: it does not require the
     * Play services APK (so no availability check runs). On connect it does, on the GoogleApiClient's
     * looper as the framework requires, what a bound client does: report a successful binding, then
     * tell the GoogleApiClient's connection callbacks it is connected.
     */
    static final class LocalWalletClient implements Api.Client {
        private final Handler handler;
        private final GoogleApiClient.ConnectionCallbacks connectionCallbacks;
        private volatile boolean connecting;
        private volatile boolean connected;

        LocalWalletClient(Looper looper, GoogleApiClient.ConnectionCallbacks connectionCallbacks) {
            this.handler = new Handler(looper);
            this.connectionCallbacks = connectionCallbacks;
        }

        @Override
        public void connect(BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            connecting = true;
            handler.post(() -> {
                if (!connecting) return;
                callbacks.onReportServiceBinding(new ConnectionResult(ConnectionResult.SUCCESS));
                handler.post(() -> {
                    if (!connecting) return;
                    connecting = false;
                    connected = true;
                    connectionCallbacks.onConnected(null);
                });
            });
        }

        @Override
        public void disconnect() {
            connecting = false;
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            return connecting;
        }

        /**
         * Empty: no service is requested here, where a Play services client fetches it through the
         * service broker.
         */
        @Override
        public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
        }

        @Override
        public boolean requiresSignIn() {
            return false;
        }

        @Override
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
            callbacks.onSignOutComplete();
        }

        @Override
        public boolean requiresAccount() {
            return false;
        }

        @Override
        public boolean requiresGooglePlayServices() {
            return false;
        }

        @Override
        public boolean providesSignIn() {
            return false;
        }

        @Override
        public Intent getSignInIntent() {
            throw new UnsupportedOperationException("Wallet does not provide sign-in");
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
            writer.append(prefix).append("LocalWalletClient connected=").println(connected);
        }

        @Override
        public IBinder getServiceBrokerBinder() {
            // Null, as nothing is bound; a connected Play services client returns its broker
            // binder.
            return null;
        }

        @Override
        public Feature[] getRequiredFeatures() {
            return new Feature[0];
        }

        @Override
        public String getEndpointPackageName() {
            return "com.google.android.gms";
        }

        @Override
        public int getMinApkVersion() {
            return 0;
        }

        @Override
        public Feature[] getAvailableFeatures() {
            return new Feature[0];
        }
    }
}
