// Stand-in binding for ChatRoom's native engine methods (Robolectric shadow): each native is served by Rooms, in process, no network.
package com.obririo.tinychat.standin;

import android.content.Context;
import android.os.PowerManager;

import com.obririo.tinychat.bll.ChatRoom;
import com.obririo.tinychat.dal.BroadcastResultEntity;
import com.obririo.tinychat.dal.ChatlogItemEntity;
import com.obririo.tinychat.dal.EnterRoomResultEntity;
import com.obririo.tinychat.dal.UserEntity;
import com.obririo.tinychat.ui.VideoStreamView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ChatRoom.class)
public class ShadowChatRoom {

    @Implementation
    protected void Dispose(long chatRoom) { Rooms.dispose(chatRoom); }

    @Implementation
    protected void Abuse(long chatRoom, UserEntity user) { Rooms.abuse(chatRoom, user); }

    /** The room is the one given to GetChatRoom; answered: a password or captcha answer was entered. */
    @Implementation
    protected EnterRoomResultEntity Connect(long chatRoom, String password, String wantedNick, boolean answered,
                                            String captchaAnswer, String captchaId, int enteringId) {
        return Rooms.connect(chatRoom, password, wantedNick, answered, captchaAnswer, captchaId, enteringId);
    }

    /**
     * enteringId is not passed to Rooms in this stub.
     */
    @Implementation
    protected void Disconnect(long chatRoom, int enteringId) { Rooms.disconnect(chatRoom); }

    @Implementation
    protected void Ban(long chatRoom, UserEntity user) { Rooms.kick(chatRoom, user, true); }

    @Implementation
    protected void Forgive(long chatRoom, UserEntity[] user) { Rooms.forgive(chatRoom, user); }

    @Implementation
    protected void Kick(long chatRoom, UserEntity user) { Rooms.kick(chatRoom, user, false); }

    @Implementation
    protected UserEntity[] Banlist(long chatRoom) { return Rooms.banlist(chatRoom); }

    @Implementation
    protected void SendMessage(long chatRoom, ChatlogItemEntity message) { Rooms.sendMessage(chatRoom, message); }

    @Implementation
    protected void Suspend(long chatRoom, PowerManager.WakeLock wakeLock) { Rooms.suspend(chatRoom, wakeLock); }

    @Implementation
    protected void Resume(long chatRoom) { Rooms.resume(chatRoom); }

    @Implementation
    protected void ChangeNick(long chatRoom, String nick) { Rooms.changeNick(chatRoom, nick); }

    @Implementation
    protected void StopPublish(long chatRoom) { Rooms.stopPublish(chatRoom); }

    @Implementation
    protected BroadcastResultEntity StartPublish(long chatRoom, String broadcastPsw, int width, int height, int timeout) {
        // width, height and timeout are ignored in this stub; only the broadcast password reaches
        // Rooms.
        return Rooms.startPublish(chatRoom, broadcastPsw);
    }

    @Implementation
    protected void ChangeCapturedSink(long chatRoom, VideoStreamView videoView, int timeout) { Rooms.changeCapturedSink(chatRoom, videoView); }

    @Implementation
    protected void ChangePlaySink(long chatRoom, String userId, VideoStreamView videoView) { Rooms.changePlaySink(chatRoom, userId, videoView); }

    @Implementation
    protected long StopPlay(long chatRoom, String userId) { return Rooms.stopPlay(chatRoom, userId); }

    /**
     * context and timeout are ignored here; only the camera index reaches Rooms.
     */
    @Implementation
    protected void SwitchPublishCamera(long chatRoom, Context context, int camera, int timeout) { Rooms.switchCamera(chatRoom, camera); }

    @Implementation
    protected void SwitchPublishMicrophone(long chatRoom, boolean on) { Rooms.switchMicrophone(chatRoom, on); }

    @Implementation
    protected void StreamModerClose(long chatRoom, UserEntity user) { Rooms.streamModerClose(chatRoom, user); }

    @Implementation
    protected boolean isWebrtc(long chatRoom) { return Rooms.isWebrtc(chatRoom); }
}
