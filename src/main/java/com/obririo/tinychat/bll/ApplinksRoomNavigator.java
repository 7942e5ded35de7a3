/*
 * Turns a room link into a chat room screen. navigateToUri extracts a room name and a room type
 * from the URI, and navigate later builds a RoomEntity from them and shows it through the router
 * on the UI thread.
 */
package com.obririo.tinychat.bll;

import android.net.Uri;

import com.obririo.tinychat.TinychatApplication;
import com.obririo.tinychat.dal.RoomEntity;
import com.obririo.tinychat.fragments.ChatRoomFragment;
import com.obririo.tinychat.os.ThreadPool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplinksRoomNavigator implements IApplinksNavigator {

    private static final Logger logger = LoggerFactory.getLogger(ApplinksRoomNavigator.class);

    private int type;
    private String room;

    private Router router;

    public ApplinksRoomNavigator(Router router) {
        this.router = router;
    }

    @Override
    public void navigateToUri(Uri uri) {

        if(TinychatApplication.getApplicationName().equalsIgnoreCase(uri.getScheme())) {
            room = uri.toString().replace(uri.getScheme() + "://room=", "");
            type = RoomEntity.TYPE_UNKNOWN;
            logger.debug("Mobile URL detected: " + uri.getScheme() + "://enterroom?room=" + room);
        } else {
            if (uri.getPath().startsWith("/room/")) {
                // Example: /room/example/ gives example with the WebRTC type, while a bare
                // /example gives example with the RTMP type.
                room =  uri.getPath().replace("/room/", "").replace("/", "");
                type = RoomEntity.TYPE_WEBRTC;
            } else {
                room =  uri.getPath().replace("/", "");
                type = RoomEntity.TYPE_RTMP;
            }

            logger.debug("Open Room detected: " + room);
        }
    }

    @Override
    public void navigate() {
        ThreadPool.runOnUiThread(() -> {
            RoomEntity roomEntity = new RoomEntity();
            roomEntity.room = room;
            roomEntity.type = type;
            ChatRoomFragment roomFragment = ChatRoomFragment.newInstance(roomEntity);
            router.showChatRoom(roomFragment);
        });
    }
}
