/*
 * Routes leaderboard, achievement and score calls from shared code to a platform-specific
 * GameCenterAdapter registered through setAdapter. Each call is logged, then forwarded only when
 * the native flag is true and an adapter is held; otherwise it is silently dropped.
 */
package org.cocos2dx.lib;

public class GameCenterWrapper {
	
	public interface GameCenterAdapter {
		void showGameCenterEntrance(boolean show);
		void showLeaderboard(String leaderboardId);
		void showAchievements();
		void reportScore(int score, String category);
		void submitAchievement(String identifer, double percentComplete);
	}
	
	/**
	 * Stays null until setAdapter runs while the native flag is true; every forwarding method
	 * checks it for null.
	 */
	private static GameCenterAdapter mAdapter = null;
	
	private static void LogD(String msg) {
		Wrapper.LogD("GameCenterWrapper", msg);
	}
	
	///////////////////////////////////////////////////
	// 插件接口
	//////////////////////////////////////////////////
	public static void setAdapter(GameCenterAdapter adapter) {
		LogD("setAdapter");
		// While the native flag is false the adapter is not stored, so later calls do nothing
		// until setAdapter is called again with the flag true; a later successful call replaces
		// the held adapter.
		if (nativeEnabled()) {
			mAdapter = adapter;
		}
	}
	
	public static void showGameCenterEntrance(boolean show) {
		LogD("showGameCenterEntrance: " + show);
		if (nativeEnabled() && null != mAdapter) {
			mAdapter.showGameCenterEntrance(show);
		}
	}
	
	public static void showLeaderboard(String leaderboardIdentifer) {
		LogD("showLeaderboard: " + leaderboardIdentifer);
		if (nativeEnabled() && null != mAdapter) {
			mAdapter.showLeaderboard(leaderboardIdentifer);
		}
	}
	
	public static void showAchievements() {
		LogD("showAchievements");
		if (nativeEnabled() && null != mAdapter) {
			mAdapter.showAchievements();
		}
	}
	
	public static void reportScore(int score, String category) {
		LogD("reportScore: " + score + " category: " + category);
		if (nativeEnabled() && null != mAdapter) {
			mAdapter.reportScore(score, category);
		}
	}
	
	public static void submitAchievement(String identifer, double percentComplete) {
		LogD("submitAchievement: " + identifer + "percentComplete: " + percentComplete);
		if (nativeEnabled() && null != mAdapter) {
			mAdapter.submitAchievement(identifer, percentComplete);
		}
	}
	
	//==============================================
	// 判断接口是否有效
	//===============================================
	public static boolean enabled() {
		// Performs the same check as the forwarding methods, but also logs when it returns false.
		boolean nRet = nativeEnabled();
		if (! nRet) {
			LogD("nativeEnabled return false!");
		}
		return nRet;
	}
	private static native boolean nativeEnabled();
}
