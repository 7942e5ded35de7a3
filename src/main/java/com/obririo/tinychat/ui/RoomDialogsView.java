/*
 * Shows a chat room's conversations as a horizontal strip of dialog tabs above a reversed vertical
 * list of the selected dialog's messages. bindFragment must run first to take the room and inflate
 * both lists. setupAdapters then creates the adapters and subscribes to the room's message,
 * dialog-add and dialog-remove events, and release unsubscribes. Every change of selection goes
 * through setDialogMessages, which swaps the message list, marks its messages read and redraws the
 * affected tabs. Unread counts and the per-dialog hidden flag live on the Dialog objects and are
 * updated by the event handlers and the scroll listener.
 */
package com.obririo.tinychat.ui;

import air.com.tinychat.mobile.R;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obririo.tinychat.adapters.ChatRoomDialogAdapter;
import com.obririo.tinychat.adapters.ChatRoomMessageAdapter;
import com.obririo.tinychat.bll.ChatRoom;
import com.obririo.tinychat.bll.Dialog;
import com.obririo.tinychat.bll.SoundsManager;
import com.obririo.tinychat.bll.User;
import com.obririo.tinychat.dal.ChatlogItemEntity;
import com.obririo.tinychat.fragments.ChatRoomFragment;
import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.Event;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoomDialogsView extends FrameLayout {

    private static final Logger logger = LoggerFactory.getLogger(RoomDialogsView.class);
    private static final int readTime = AppUtils.getIntegerResource(R.integer.chat_room_message_read_time);

    private RecyclerView messageListView;
    private RecyclerView dialogListView;
    private LinearLayoutManager layoutManager;
    private ChatRoomMessageAdapter messageAdapter;
    private ChatRoomDialogAdapter dialogAdapter;
    /**
     * Listeners are kept in fields so unregisterListeners can pass the same instances back to
     * remove; a null field means that listener is not registered.
     */
    private Event.Listener messageReceivedListener;
    private Event.Listener dialogAddListener;
    private Event.Listener dialogRemoveListener;
    /**
     * The dialog whose messages the list shows; it is null until the first selection, and nothing
     * in this view sets it back to null.
     */
    private Dialog currentDialog;
    private ChatRoom chatRoom;

    public RoomDialogsView(@NonNull Context context) {
        super(context);
    }

    public RoomDialogsView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RoomDialogsView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void onRelease() {
        // none
    }

    // ----------------------------------------------------------------------------------
    //
    // API
    //
    // ----------------------------------------------------------------------------------

    public void bindFragment(ChatRoomFragment fragment) {
        // Must run before setupAdapters and every other method, since they all read chatRoom and
        // the two list fields; inflating with this view as root attaches the layout to it.
        chatRoom = fragment.getChatRoom();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.view_room_dialogs, this);
        messageListView = view.findViewById(R.id.room_chat_message_list);
        dialogListView = view.findViewById(R.id.room_chat_dialog_list);
    }

    /**
     * Only unsubscribes and leaves the adapters in place; a later setupAdapters call subscribes
     * again because the listener fields are back to null.
     */
    public void release() {
        onRelease();
        unregisterListeners();
    }

    /**
     * Can be called more than once: the message layout manager, the adapters and the listeners are
     * created only while their fields are null, but the dialog strip gets a new horizontal layout
     * manager on every call.
     */
    public void setupAdapters() {
        if (layoutManager == null) {
            // reverseLayout true lays out position 0 at the bottom; message positions elsewhere go
            // through the adapter's getReversedPosition and getMessageIndex.
            layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, true);
            messageListView.setLayoutManager(layoutManager);
        }

        if (messageAdapter == null) {
            messageAdapter = new ChatRoomMessageAdapter(new ArrayList<>());
            messageListView.setAdapter(messageAdapter);
            messageListView.addOnScrollListener(getMessageListScrollListener());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                messageListView.setItemAnimator(null);
            }
        }

        List<Dialog> dialogList = chatRoom.getDialogList();
        dialogListView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        if (dialogAdapter == null) {
            // The adapter is given the room's own dialog list, so its positions match the indexes
            // from indexOf and from the remove event.
            dialogAdapter = new ChatRoomDialogAdapter(this, dialogList);
            dialogListView.setAdapter(dialogAdapter);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                dialogListView.setItemAnimator(null);
            }
        }

        registerListeners();
        updateDialogListVisibility();
    }

    public Dialog getCurrentDialog() {
        return currentDialog;
    }

    public void selectDialog(Dialog dialog) {
        setDialogMessages(dialog);
    }

    /**
     * With no dialog for the user's broadcast path the call stops with a toast unless allowOffline
     * is true; otherwise startDialog is called even when a dialog already exists, and its result
     * becomes the selection.
     */
    public void openPrivateMessage(User user, boolean allowOffline) {
        String userBroadcastPath = user.broadcastPath;
        Dialog dialog = chatRoom.getDialog(userBroadcastPath);
        if (dialog == null && !allowOffline) {
            AppUtils.showToastResource(R.string.toasts_privatemsg_notloggedin);
            return;
        }

        dialog = chatRoom.startDialog(userBroadcastPath, user);
        setDialogMessages(dialog);
    }

    public void closeDialog(Dialog dialog) {
        // The tab strip and the selection are not touched here; they change in onDialogRemoved,
        // the handler for the room's remove event.
        chatRoom.removeDialog(dialog.dialogId);
    }

    // ----------------------------------------------------------------------------------
    //
    // Event Handling
    //
    // ----------------------------------------------------------------------------------

    private void registerListeners() {
        // Each listener is registered only while its field is null, so repeated setupAdapters
        // calls do not add a second subscription.
        if (messageReceivedListener == null) {
            Event.Listener messageReceivedListener = (sender, event, args) -> {
                onMessageReceived((ChatlogItemEntity) args);
            };

            chatRoom.getMessageReceivedEvent().addWeak(messageReceivedListener);
            this.messageReceivedListener = messageReceivedListener;
        }

        if (dialogAddListener == null) {
            Event.Listener dialogAddListener = (sender, event, args) -> {
                onDialogAdded((Dialog) args);
            };

            chatRoom.getDialogAddEvent().addWeak(dialogAddListener);
            this.dialogAddListener = dialogAddListener;
        }

        if (dialogRemoveListener == null) {
            Event.Listener dialogRemoveListener = (sender, event, args) -> {
                // The remove event carries the removed dialog paired with the index it had in the
                // dialog list.
                onDialogRemoved((Pair<Dialog, Integer>) args);
            };

            chatRoom.getDialogRemoveEvent().addWeak(dialogRemoveListener);
            this.dialogRemoveListener = dialogRemoveListener;
        }
    }

    private void unregisterListeners() {
        if (messageReceivedListener != null) {
            chatRoom.getMessageReceivedEvent().remove(messageReceivedListener);
            messageReceivedListener = null;
        }

        if (dialogAddListener != null) {
            chatRoom.getDialogAddEvent().remove(dialogAddListener);
            dialogAddListener = null;
        }

        if (dialogRemoveListener != null) {
            chatRoom.getDialogRemoveEvent().remove(dialogRemoveListener);
            dialogRemoveListener = null;
        }
    }

    private void updateDialogListVisibility() {
        // The strip shows only with two or more dialogs: one dialog gives GONE, two give VISIBLE.
        boolean dialogsExists = chatRoom.getDialogList().size() > 1;
        dialogListView.setVisibility(dialogsExists ? VISIBLE : GONE);
    }

    private void onMessageReceived(ChatlogItemEntity message) {
        // gifts always make a sound; other users' messages only in rooms with 5 or fewer users
        if (chatRoom.getSettingsFeature().isNotificationSoundsEnabled()) {
            if (!TextUtils.isEmpty(message.giftUrl)) {
                new SoundsManager(getContext()).playGiftSound();
            } else if (chatRoom.userList.getUsers().size() <= 5 && !message.userEntity.isSelf) {
                new SoundsManager(getContext()).playMessageSound();
            }
        }

        // The message's chatname picks its dialog; only when that is the shown dialog is the
        // message marked read and its row inserted.
        Dialog dialog = chatRoom.getDialog(message.chatname);
        if (Dialog.isSameDialog(dialog, currentDialog)) {
            message.isRead = true;

            // The new message is the last of its dialog's list, index size - 1, which the adapter
            // maps to a view position; the list follows it only while hidden is true.
            int position = messageAdapter.getReversedPosition(chatRoom.getMessageList(dialog.dialogId).size() - 1);
            messageAdapter.notifyItemInserted(position);
            if (dialog.hidden) {
                messageListView.scrollToPosition(position);
            }
        }

        // Runs for every message, shown dialog or not, recounting that tab's unread number from
        // the isRead flags.
        updateDialogUnreadCount(dialog);
    }

    /**
     * Counts messages whose isRead is false; three messages with one unread give 1, and an empty
     * list gives 0.
     */
    private int countUnreadMessages(Dialog dialog) {
        int count = 0;

        List<ChatlogItemEntity> messages = chatRoom.getMessageList(dialog.dialogId);
        for (ChatlogItemEntity message : messages) {
            if (!message.isRead) {
                count++;
            }
        }

        return count;
    }

    private void updateDialogUnreadCount(Dialog dialog) {
        dialog.unreadCount = countUnreadMessages(dialog);
        int dialogIndex = chatRoom.getDialogList().indexOf(dialog);
        dialogAdapter.notifyItemChanged(dialogIndex);
    }

    private void onDialogAdded(Dialog dialog) {
        // The first dialog to arrive becomes the selection when nothing is shown yet.
        if (currentDialog == null) {
            setDialogMessages(dialog);
        }

        dialog.unreadCount = countUnreadMessages(dialog);
        // Every tab is rebound because the new dialog's position is not known here.
        dialogAdapter.notifyDataSetChanged();
        updateDialogListVisibility();
    }

    private void onDialogRemoved(Pair<Dialog, Integer> eventArgs) {
        Dialog dialog = eventArgs.first;
        int dialogIndex = eventArgs.second;

        List<Dialog> dialogList = chatRoom.getDialogList();
        // Precondition: at least one dialog remains after the removal, so the fallback selection
        // below has something to pick.
        AppUtils.checkState(AppUtils.isNotEmpty(dialogList));
        dialogAdapter.notifyItemRemoved(dialogIndex);

        if (Dialog.isSameDialog(currentDialog, dialog)) {
            // If the shown dialog was removed, the dialog now at its index is selected, or the
            // last one when it was at the end: removing index 2 of 3 leaves 2 dialogs and picks
            // min(2, 1) = 1.
            setDialogMessages(dialogList.get(Math.min(dialogIndex, dialogList.size() - 1)));
        }

        updateDialogListVisibility();
    }

    private RecyclerView.OnScrollListener getMessageListScrollListener() {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                switch (newState) {
                    // Starting a drag clears hidden, so incoming messages stop moving the list.
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        if (currentDialog != null && currentDialog.hidden) {
                            currentDialog.hidden = false;
                        }
                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:
                        if (currentDialog != null) {
                            // When scrolling stops, hidden becomes true only if the newest
                            // message's position is the first visible item, so new arrivals scroll
                            // the list only from that point.
                            int position = messageAdapter.getReversedPosition(chatRoom.getMessageList(currentDialog.dialogId).size() - 1);
                            currentDialog.hidden = (position == layoutManager.findFirstVisibleItemPosition());
                        }
                        break;
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // none
            }
        };
    }

    private void setDialogMessages(Dialog dialog) {
        // Selecting the dialog already shown does nothing and keeps its scroll position.
        if (Dialog.isSameDialog(currentDialog, dialog)) {
            return;
        }

        // The previous dialog is kept so its tab row can be redrawn after the switch.
        Dialog prevDialog = currentDialog;
        currentDialog = dialog;

        List<ChatlogItemEntity> messages = chatRoom.getMessageList(currentDialog.dialogId);
        messageAdapter.setMessages(messages);
        messageAdapter.notifyDataSetChanged();

        // Opening a dialog jumps to its newest message and sets hidden, so later arrivals keep the
        // view there.
        messageListView.scrollToPosition(messageAdapter.getMessageIndex(messages.size() - 1));
        currentDialog.hidden = true;
        // All messages of the opened dialog are marked read and its count set to 0, so it stays at
        // 0 until a message arrives while another dialog is shown.
        for (ChatlogItemEntity m : messages) {
            m.isRead = true;
        }

        currentDialog.unreadCount = 0;
        List<Dialog> dialogs = chatRoom.getDialogList();
        if (prevDialog != null) {
            dialogAdapter.notifyItemChanged(dialogs.indexOf(prevDialog));
        }

        dialogAdapter.notifyItemChanged(dialogs.indexOf(currentDialog));
    }
}
