package org.cocos2dx.FishGame;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest extends GameCase {
    @Test
    public void startShowsTheGame() {
        assertNotNull(activity.findViewById(R.id.game_gl_surfaceview));
    }
}
