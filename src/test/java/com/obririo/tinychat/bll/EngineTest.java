package com.obririo.tinychat.bll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obririo.tinychat.AppTest;
import com.obririo.tinychat.dal.ChatlogItemEntity;
import com.obririo.tinychat.dal.CommonResultEntity;
import com.obririo.tinychat.dal.EnterRoomResultEntity;
import com.obririo.tinychat.dal.LoginResultEntity;
import com.obririo.tinychat.dal.RoomEntity;
import com.obririo.tinychat.os.$;
import com.obririo.tinychat.standin.Engine;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** Accounts, rooms, messages, moderation and gifts through App and ChatRoom as the screens call them. */
public class EngineTest extends AppTest {
    private App app;

    @Before
    public void start() {
        launch(null);
        app = App.getInstance();
    }

    /** Runs one of App's/ChatRoom's callback calls and waits for its answer. */
    private static <T> T answer(Consumer<$.Action1<T>> call) {
        AtomicReference<T> box = new AtomicReference<>();
        AtomicBoolean done = new AtomicBoolean();
        call.accept(v -> { box.set(v); done.set(true); });
        await("callback", done::get);
        return box.get();
    }

    private LoginResultEntity register(String name) {
        return answer(cb -> app.RegisterLoginTinychat(name, "secret1", name + "@mail.test", "1/2/1990", true, false, cb));
    }

    private LoginResultEntity login(String name, String password) {
        return answer(cb -> app.LoginTinychat(name, password, cb));
    }

    private void logout() {
        LoginResultEntity before = app.getLoginResult();
        app.Logout();
        await("logout", () -> app.getLoginResult() != before);
    }

    /** Enters a room typed by name, as the enter-room dialog and ChatRoomFragment do. */
    private ChatRoom enter(String roomName) {
        RoomEntity entity = new RoomEntity();
        entity.room = roomName;
        entity.type = -1;
        ChatRoom room = app.GetChatroom(entity);
        room.onResume();
        EnterRoomResultEntity entered = answer(cb -> room.Connect("", false, "", "", cb));
        assertTrue(entered.entered);
        return room;
    }

    private static List<String> messages(ChatRoom room) {
        List<String> texts = new ArrayList<>();
        room.getMessageReceivedEvent().add((s, e, a) -> texts.add(((ChatlogItemEntity) a).message_text));
        return texts;
    }

    private int coins() {
        LoginResultEntity info = answer(app::LoginInfo);
        return info.userInfo.coins;
    }

    @Test
    public void registerThenLogBackInOnlyWithThatPassword() {
        assertTrue(register("alice").loggedIn);
        assertTrue(app.IsLogined());
        logout();
        assertFalse(app.IsLogined());

        assertFalse(login("alice", "wrong!!").loggedIn);
        assertFalse(app.IsLogined());

        assertTrue(login("alice", "secret1").loggedIn);
        assertEquals("alice", app.GetLoginName());
    }

    @Test
    public void membersOfARoomSeeThemselvesAndTalkPublicAndPrivate() {
        register("alice");
        ChatRoom a = enter("lounge");
        User self = a.userList.findByUsername("alice");
        assertNotNull(self);
        assertTrue(self.isSelf);
        assertEquals("lounge", a.getRoomName());

        register("bob");
        ChatRoom b = enter("lounge");
        logout();
        ChatRoom guest = enter("lounge");
        await("three members", () -> a.userList.getUsers().size() == 3);
        List<String> atB = messages(b), atGuest = messages(guest);

        a.SendMessage("hello all", a.getDialog(""));
        await("public message", () -> atB.contains("hello all") && atGuest.contains("hello all"));

        User bob = a.userList.findByUsername("bob");
        a.SendMessage("psst", a.startDialog(bob.broadcastPath, bob));
        await("private message", () -> atB.contains("psst"));
        assertEquals(1, b.getMessageList(self.broadcastPath).size());
        idle();
        assertEquals(List.of("hello all"), atGuest);
    }

    @Test
    public void nickInUseIsRefusedAndKickedUserIsToldSo() {
        register("bob");
        register("alice");
        ChatRoom owner = enter("alice");
        login("bob", "secret1");
        ChatRoom b = enter("alice");
        AtomicBoolean nickRefused = new AtomicBoolean();
        AtomicReference<Object> quit = new AtomicReference<>();
        b.getNickInUseEvent().add((s, e, a) -> nickRefused.set(true));
        b.getQuitEvent().add((s, e, a) -> quit.set(a));

        b.ChangeNickname(owner.getCurrentUser().nickname);
        await("nick refused", nickRefused::get);
        assertEquals("bob", b.getCurrentUser().nickname);

        await("bob listed", () -> owner.userList.findByUsername("bob") != null);
        User bob = owner.userList.findByUsername("bob");
        assertTrue(owner.userList.canKickUser(bob));
        owner.userList.kick(bob);
        await("kicked", () -> quit.get() != null);
        assertEquals(ChatRoom.QUITREASON_KICKED, quit.get());
        await("bob gone", () -> owner.userList.findByUsername("bob") == null);
    }

    @Test
    public void giftNeedsCoinsAndMovesThem() {
        register("bob");
        register("alice");
        CommonResultEntity poor = answer(cb -> app.SendGift("bob", 1, "for you", false, cb));
        assertEquals(10, poor.code);

        Engine.grantCoins("alice", 25);
        CommonResultEntity sent = answer(cb -> app.SendGift("bob", 1, "for you", false, cb));
        assertEquals("success", sent.status);
        assertEquals(15, coins());

        login("bob", "secret1");
        assertEquals(10, coins());
    }
}
