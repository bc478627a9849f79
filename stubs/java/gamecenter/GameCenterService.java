/*
 * Stand-in for the platform's game-center service (an outside leaderboard and sign-in service, not
 * part of this project). It keeps, in memory, the scores reported per category and each
 * achievement's percent complete, and shows them in plain dialogs on the game activity.
 */
package gamecenter;

import android.app.AlertDialog;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.GameCenterWrapper;
import org.cocos2dx.lib.Wrapper;

public class GameCenterService implements GameCenterWrapper.GameCenterAdapter {
    private final Map<String, List<Integer>> scores = new HashMap<>();
    private final Map<String, Double> achievements = new LinkedHashMap<>();
    private volatile boolean entranceShown = false;

    @Override
    public void showGameCenterEntrance(boolean show) {
        entranceShown = show;
    }

    @Override
    public synchronized void reportScore(int score, String category) {
        scores.computeIfAbsent(category, c -> new ArrayList<>()).add(score);
    }

    @Override
    public synchronized void submitAchievement(String identifer, double percentComplete) {
        achievements.put(identifer, percentComplete);
    }

    @Override
    public synchronized void showLeaderboard(String leaderboardId) {
        List<Integer> board = new ArrayList<>(scores.getOrDefault(leaderboardId, Collections.emptyList()));
        board.sort(Collections.reverseOrder());
        List<String> items = new ArrayList<>();
        for (int score : board) {
            items.add(String.valueOf(score));
        }
        show(leaderboardId, items);
    }

    @Override
    public synchronized void showAchievements() {
        List<String> items = new ArrayList<>();
        for (Map.Entry<String, Double> achievement : achievements.entrySet()) {
            items.add(achievement.getKey() + ": " + achievement.getValue() + "%");
        }
        show("Achievements", items);
    }

    private static void show(final String title, final List<String> items) {
        Handler handler = Wrapper.getUIHandler();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(Wrapper.getActivity()).setTitle(title)
                            .setItems(items.toArray(new String[0]), null).show();
                }
            });
        }
    }
}
