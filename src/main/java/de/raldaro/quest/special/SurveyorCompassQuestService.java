package de.raldaro.quest.special;

import java.util.UUID;

/**
 * The surveyor's compass relic quest. Its progress is the saved stage in the player's quest data;
 * this build holds no runtime state of it, so its disconnect and reset hooks have nothing to release.
 */
public final class SurveyorCompassQuestService {
	/**
	 * Only static hooks; the class is never instantiated.
	 */
	private SurveyorCompassQuestService() {
	}

	public static void handleDisconnect(UUID player) {
	}

	public static void resetRuntimeState() {
	}
}
