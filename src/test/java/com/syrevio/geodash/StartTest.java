/*
 * Exercises sign-up through the GameTest helpers: a valid name and password leave Store logged in
 * as that user before next() is called with MainActivity, while the two-letter name "Al" leaves an
 * error in auth.text and nobody logged in.
 */
package com.syrevio.geodash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class StartTest extends GameTest {

    @Test public void registerOpensMainMenu() {
        AuthActivity auth = signUp("Alice", "secret");
        assertTrue(Store.loggedIn());
        assertEquals("Alice", Store.user());
        next(auth, MainActivity.class);
    }

    @Test public void shortNameIsRefusedWithoutAsking() {
        AuthActivity auth = signUp("Al", "secret");
        assertEquals("Имя и пароль — от 3 символов", auth.text);
        assertFalse(Store.loggedIn());
    }
}
