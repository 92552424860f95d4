package de.raldaro.quest.special;

import java.util.UUID;

/**
 * The merchant seal relic quest. Its progress is the saved stage in the player's quest data; this
 * build holds no runtime state of it, so its disconnect and reset hooks have nothing to release.
 */
public final class MerchantSealQuestService {
	/**
	 * Only static hooks; the class is never instantiated.
	 */
	private MerchantSealQuestService() {
	}

	public static void handleDisconnect(UUID player) {
	}

	public static void resetRuntimeState() {
	}
}
