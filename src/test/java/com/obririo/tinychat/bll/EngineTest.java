/*
 * Drives App and ChatRoom from JUnit over AppTest's helpers and waits with await for every effect
 * that arrives asynchronously, such as login changes, member lists, messages and callback answers.
 * All users in a test share the one App, so each register or login switches the current account.
 * Tests order those calls so that the last one is the user who acts next.
 */
package com.obririo.tinychat.bll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obririo.tinychat.AppTest;
import com.obririo.tinychat.dal.ChatlogItemEntity;
import com.obririo.tinychat.dal.CommonResultEntity;
import com.obririo.tinychat.dal.LoginResultEntity;
import com.obririo.tinychat.standin.Engine;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** Accounts, rooms, messages, moderation and gifts through App and ChatRoom as the screens call them. */
public class EngineTest extends AppTest {
    private App app;

    @Before
    public void start() {
        launch(null);
        app = App.getInstance();
    }

    /**
     * Logout finishes asynchronously, so this waits until the login result object is replaced
     * (compared by identity) before callers check IsLogined.
     */
    private void logout() {
        LoginResultEntity before = app.getLoginResult();
        app.Logout();
        await("logout", () -> app.getLoginResult() != before);
    }

    /**
     * Returns a live list that the event handler keeps filling with each item's message_text;
     * attach it before sending so that no message is missed.
     */
    private static List<String> messages(ChatRoom room) {
        List<String> texts = new ArrayList<>();
        room.getMessageReceivedEvent().add((s, e, a) -> texts.add(((ChatlogItemEntity) a).message_text));
        return texts;
    }

    /**
     * Reads coins from a fresh LoginInfo answer for whoever is logged in at that moment.
     */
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

        // A wrong password neither logs in nor leaves a session behind; secret1, used next, is the
        // password that register set.
        assertFalse(login("alice", "wrong!!").loggedIn);
        assertFalse(app.IsLogined());

        assertTrue(login("alice", "secret1").loggedIn);
        assertEquals("alice", app.GetLoginName());
    }

    @Test
    public void membersOfARoomSeeThemselvesAndTalkPublicAndPrivate() {
        register("alice");
        ChatRoom a = joinRoom("lounge");
        User self = a.userList.findByUsername("alice");
        assertNotNull(self);
        assertTrue(self.isSelf);
        assertEquals("lounge", a.getRoomName());

        register("bob");
        ChatRoom b = joinRoom("lounge");
        // Logging out keeps rooms a and b joined, so the next join is a guest's and lounge reaches
        // three members.
        logout();
        ChatRoom guest = joinRoom("lounge");
        await("three members", () -> a.userList.getUsers().size() == 3);
        List<String> atB = messages(b), atGuest = messages(guest);

        // The dialog keyed by the empty string is room-wide, so bob and the guest both receive it.
        a.SendMessage("hello all", a.getDialog(""));
        await("public message", () -> atB.contains("hello all") && atGuest.contains("hello all"));

        User bob = a.userList.findByUsername("bob");
        // A dialog keyed by bob's broadcastPath is private, and bob files it under alice's
        // broadcastPath.
        a.SendMessage("psst", a.startDialog(bob.broadcastPath, bob));
        await("private message", () -> atB.contains("psst"));
        assertEquals(1, b.getMessageList(self.broadcastPath).size());
        // Lets pending delivery run, so the guest's list proves the private message never came,
        // rather than that it has not come yet.
        idle();
        assertEquals(List.of("hello all"), atGuest);
    }

    @Test
    public void nickInUseIsRefusedAndKickedUserIsToldSo() {
        register("bob");
        register("alice");
        ChatRoom owner = joinRoom("alice");
        login("bob", "secret1");
        ChatRoom b = joinRoom("alice");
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

        // 25 granted and 15 left means gift 1 cost 10, which bob then holds.
        Engine.grantCoins("alice", 25);
        CommonResultEntity sent = answer(cb -> app.SendGift("bob", 1, "for you", false, cb));
        assertEquals("success", sent.status);
        assertEquals(15, coins());

        login("bob", "secret1");
        assertEquals(10, coins());
    }
}
