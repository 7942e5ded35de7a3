/*
 * Shows the room's dialogs as tags in a RecyclerView: the lobby entry plus any private dialogs
 * with a user. onBindViewHolder asks the shared RoomDialogsView for its current dialog and picks
 * selected or default colours, background and close icon from the answer. Each ViewHolder sends
 * taps back to that same view to select or close its dialog. getItemCount reads the list passed to
 * the constructor directly, so changes to that list appear only after the adapter is notified.
 */
package com.obririo.tinychat.adapters;

import air.com.tinychat.mobile.R;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obririo.tinychat.bll.Dialog;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.ui.RoomDialogsView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ChatRoomDialogAdapter extends RecyclerView.Adapter<ChatRoomDialogAdapter.ViewHolder> {

    private List<WeakReference<ViewHolder>> holders = new ArrayList<>();
    private RoomDialogsView dialogsView;
    private List<Dialog> dialogs;

    /**
     * The colours are resolved once, when the class is first loaded, and every instance shares
     * them.
     */
    private final static int defaultTextColor = AppUtils.getColorResource(R.color.secondary_text);
    private final static int selectedTextColor = AppUtils.getColorResource(R.color.deep_dark);
    private final static int selectedMarkerBackgroundColor = AppUtils.getColorResource(R.color.dark);
    private final static int unselectedMarkerBackgroundColor = AppUtils.getColorResource(R.color.primary);

    public ChatRoomDialogAdapter(RoomDialogsView dialogsView, List<Dialog> dialogs){
        this.dialogsView = dialogsView;
        this.dialogs = dialogs;
    }

    @Override
    public int getItemCount() {
        return dialogs.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View itemLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.part_room_dialog_tag_item,parent,false);
        ViewHolder holder = new ViewHolder(itemLayout);
        holders.add(new WeakReference<>(holder));
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The holder keeps the bound Dialog so its click handlers act on whatever row it currently
        // shows after being recycled.
        final Dialog dialog = dialogs.get(position);
        holder.dialog = dialog;
        // Dialogs without a user are labelled with the lobby string, and private dialogs show the
        // user's nickname.
        String prefix = AppUtils.getString(R.string.chat_room_text_lobby_tag);
        if(dialog.hasUser()) {
            prefix = dialog.user.nickname;
        }
        final Dialog selectedDialog = dialogsView.getCurrentDialog();
        // Selection compares references, not equality, so only the exact object returned by
        // getCurrentDialog is highlighted. Because the highlight is worked out here, a change of
        // current dialog shows only once the row is bound again.
        final boolean selected = selectedDialog == dialog;

        final Resources resources = dialogsView.getContext().getResources();

        final int textColor = selected ? selectedTextColor : defaultTextColor;

        holder.tagText.setText(prefix);
        // Only private dialogs get a close button. The lobby row shows lobbySpace instead (set at
        // the end), so exactly one of the two is visible.
        holder.closeButton.setVisibility(holder.isDialogActive() ? View.VISIBLE : View.GONE);
        // The marker is hidden only when the unread count is exactly zero; any other value shows
        // it.
        holder.unreadMarker.setVisibility(dialog.unreadCount == 0 ? View.GONE : View.VISIBLE);

        final Drawable backgroundDrawable = resources.getDrawable(selected ? R.drawable.button_primary : R.drawable.button_dark);

        //init tag background
        holder.rootView.setBackground(backgroundDrawable);
        holder.closeButton.setImageResource(selected ? R.drawable.ic_dialog_close_active : R.drawable.ic_dialog_close_inactive);

        holder.tagText.setTextColor(textColor);
        holder.lobbySpace.setVisibility(holder.isDialogActive() ? View.GONE : View.VISIBLE);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public View rootView;
        public ImageView closeButton;
        public ViewGroup unreadMarker;
        public TextView tagText;
        public Space lobbySpace;

        public Dialog dialog;

        /**
         * The row and the close button both use this holder as their listener, and onClick tells
         * them apart by view id.
         */
        public ViewHolder(View view){
            super(view);
            rootView = view;
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);

            tagText = AppUtils.findView(view, R.id.chatlog_dialog_tag);
            closeButton = AppUtils.findView(view, R.id.chatlog_dialog_close);
            unreadMarker = AppUtils.findView(view, R.id.unread_message_marker);
            lobbySpace = AppUtils.findView(view, R.id.lobby_space);

            closeButton.setOnClickListener(this);
        }

        /**
         * Closing does nothing for the lobby, because isDialogActive is true only for dialogs with
         * a user. Otherwise the RoomDialogsView removes the dialog and a toast confirms it.
         */
        private void closeDialog() {
            if(isDialogActive()) {
                dialogsView.closeDialog(dialog);
                AppUtils.showToastResource(R.string.toasts_privatemsg_closed);
            }
        }

        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.chatlog_dialog_close) {
                closeDialog();
            } else {
                dialogsView.selectDialog(dialog);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // A long press anywhere on the row also closes the dialog. Returning true consumes the
            // press, so no click (and therefore no selection) follows it.
            closeDialog();
            return true;
        }

        /**
         * A dialog counts as active, and can be closed, exactly when it has a user.
         */
        public boolean isDialogActive() {
            return dialog.hasUser();
        }
    }
}
