/*
 * Checks DriveSession.login both ways: alice's right password yields a yfk_session cookie and her
 * user record, and a wrong one yields an ApiError with the server's text.
 */
package com.norvirex.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SignInTest extends StandIns {
    @Test
    public void signInGivesTheSessionAndAWrongPasswordTheServersMessage() throws Exception {
        DriveSession.Login login = DriveSession.login("alice", "secret");
        assertTrue(login.cookie.matches("yfk_session=[A-Za-z0-9_-]+"));
        assertEquals("alice", login.user.getString("name"));
        try {
            DriveSession.login("alice", "wrong");
            // Reached only when the wrong password was accepted, which fails the test.
            fail();
        } catch (TransferApi.ApiError e) {
            assertEquals("用户名或密码错误", e.getMessage());
        }
    }
}
